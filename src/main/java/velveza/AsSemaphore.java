/*
 * A one-shot signal between threads: releaseLock sets a flag and wakes one waiter, and acquireLock
 * blocks until the flag is set and then clears it.
 */
package velveza;

public class AsSemaphore 
{
    private boolean signal;
    
    public AsSemaphore()
    {
        signal = false;
    }
       
    public synchronized void releaseLock() 
    {
        this.signal = true;
        notify();
    }
    
    public synchronized void acquireLock()throws InterruptedException{
        while(this.signal == false)
            wait();
        this.signal = false;
    }
}
