package com.raldebex.paris.utils;

import android.os.AsyncTask;

/**
 * Base of the tasks that read or write the local database in doInBackground.
 */
public abstract class AsyncTaskIO<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
