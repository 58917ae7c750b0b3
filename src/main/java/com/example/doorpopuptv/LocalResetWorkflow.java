package com.example.doorpopuptv;

import callbacks.NoArgCallback;

/** Runs the local reset steps in order: stop the runtime, clear storage, complete. */
public final class LocalResetWorkflow {
    private final NoArgCallback stopRuntime;
    private final NoArgCallback clearStorage;
    private final NoArgCallback complete;

    public LocalResetWorkflow(NoArgCallback stopRuntime, NoArgCallback clearStorage, NoArgCallback complete) {
        this.stopRuntime = stopRuntime;
        this.clearStorage = clearStorage;
        this.complete = complete;
    }

    public final void run() {
        // Nothing is caught. If a step throws, later steps are skipped and complete never runs.
        this.stopRuntime.invoke();
        this.clearStorage.invoke();
        this.complete.invoke();
    }
}
