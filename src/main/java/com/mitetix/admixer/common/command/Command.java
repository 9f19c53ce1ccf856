package com.mitetix.admixer.common.command;

import android.content.Context;

/**
 * A unit of work whose end is reported to an OnCommandCompletedListener on the main thread. The
 * tag tells a listener's commands apart; getData holds what the command produced.
 */
public abstract class Command {
    public interface OnCommandCompletedListener {
        void onComplete(Command command);
    }

    protected final Context context;
    protected final OnCommandCompletedListener listener;
    private int tag;
    protected Object data;

    public Command(Context context, OnCommandCompletedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public abstract void execute();

    public void cancel() {
    }

    public Object getData() {
        return data;
    }

    public int getTag() {
        return tag;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }
}
