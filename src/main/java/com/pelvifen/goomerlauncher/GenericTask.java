/*
 * Runs an optional Do callback on the AsyncTask background thread, then an optional DoLater
 * callback on the main thread after it returns. Both setters must be called before execute, and
 * either callback can be left null to skip that step.
 */
package com.pelvifen.goomerlauncher;

import android.os.AsyncTask;

public class GenericTask extends AsyncTask<Void, Void, Void>{

    private Do toDo;
    private DoLater doLater;

    @Override
    protected Void doInBackground(Void... voids) {
        if (toDo != null) {
            toDo.onDo();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (doLater != null) {
            doLater.onDoLater();
        }
    }

    public void setDo(Do toDo) {
        this.toDo = toDo;
    }

    public void setDoLater(DoLater doLater) {
        this.doLater = doLater;
    }

    public interface Do {
        void onDo();
    }

    public interface DoLater {
        void onDoLater();
    }

}
