/*
 * Runnable that flushes the engine's recorder on whichever thread runs it.
 */
package app.core;

final class PostTask
implements Runnable
{
    private RecorderEngine owner;

    PostTask(RecorderEngine engine)
    {
        this.owner = engine;
    }

    public final void run()
    {
        this.owner.recorder.flush();
    }
}
