package velveza;

import java.util.HashMap;

abstract public class UITask implements Runnable
{
    HashMap<String, Object> paramaters; //parameters handed in by subclass constructors

    public UITask(HashMap<String, Object> params)
    {
        this.paramaters = params;
    }

    abstract public void run();
}
