package velveza;

import java.util.HashMap;

abstract public class UITask implements Runnable
{
    HashMap<String, Object> parameters; //parameters handed in by subclass constructors

    /**
     * The map is kept by reference, so later changes by the caller are seen here.
     */
    public UITask(HashMap<String, Object> params)
    {
        this.parameters = params;
    }

    abstract public void run();
}
