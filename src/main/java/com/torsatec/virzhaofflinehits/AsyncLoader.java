package com.torsatec.virzhaofflinehits;

import android.os.AsyncTask;

/**
 * Common base of the track-info loaders, so a screen keeps whichever one runs in one field and
 * cancels it when the loading dialog goes away.
 */
abstract class AsyncLoader<Params, Result> extends AsyncTask<Params, Void, Result> {
}
