/*
 * Runs a Runnable once, delay milliseconds later, on a Handler tied to the Looper of the thread
 * that first calls start. start and nextStep first clear pending posts, so at most one run is
 * queued. Calling nextStep from inside the runnable makes it repeat.
 */
package utils;

import android.os.Handler;
import android.util.Log;

public class StepRunner {


    Handler handler;
    public int delay;
    Runnable runnable;

    public StepRunner(int delay,Runnable runnable){
        this.delay=delay;
        this.runnable=runnable;
    }
    public void start(){
        if(handler==null)
            handler=new Handler();
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(runnable,delay);
    }
    public void nextStep(){
        start();
        Log.e("dnInstance", "next step called" );
    }
    public void stop(){
        if(handler!=null)
           handler.removeCallbacksAndMessages(null);
        handler=null;
        runnable=null;

    }
}
