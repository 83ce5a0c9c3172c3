package com.meldetec.teloletpoharyanto;

import android.os.AsyncTask;

/*
    Base of the track-info tasks: a screen keeps its running lookup in one field of this type so
    that it can cancel it, whatever the task reads.
*/

public abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
