package com.raldebex.paris.utils;

import android.os.AsyncTask;

/**
 * Base of the tasks that talk to a server in doInBackground.
 */
public abstract class AsyncTaskNetwork<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
