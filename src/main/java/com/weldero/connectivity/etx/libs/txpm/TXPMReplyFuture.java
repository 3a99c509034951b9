package com.weldero.connectivity.etx.libs.txpm;

import com.weldero.connectivity.etx.libs.txpm.responses.TXPMReply;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Future completed by a single TXPM reply, handed over through a blocking queue.
 */
public class TXPMReplyFuture<T extends TXPMReply> implements Future<T>, TXPMQuery.IOnReply {
    private TXPMQuery query;
    private enum State {WAITING, DONE, CANCELLED}
    /**
     * Capacity 1, since the future carries exactly one reply; a second put() would block.
     */
    private final BlockingQueue<T> reply = new ArrayBlockingQueue<>(1);
    private volatile State state = State.WAITING;

    public TXPMReplyFuture(TXPMQuery query) {
        this.query = query;
        // Replaces any callback already set on the query.
        this.query.setOnReply(this);
    }

    /**
     * Only marks the future cancelled. A thread blocked in get() keeps waiting, and a later reply
     * still completes it.
     */
    public boolean cancel(boolean mayInterruptIfRunning) {
        try {
            state = State.CANCELLED;
            cleanUp();
            return true;
        } catch(Exception e) {
            throw propagate(e);
        }
    }

    public boolean isCancelled() {
        return state == State.CANCELLED;
    }

    public boolean isDone() {
        return state == State.DONE;
    }

    /**
     * Ignores cancellation and blocks until a reply is put.
     */
    public T get() throws InterruptedException, ExecutionException {
        return reply.take();
    }

    public T get(long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
        // A null result can only mean timeout, because the queue cannot hold null.
        T replyOrNull = reply.poll(timeout, unit);
        if (replyOrNull == null) {
            throw new TimeoutException();
        } else {
            return replyOrNull;
        }
    }

    /** Like get(timeout, unit), but throws unchecked exceptions instead */
    public T getOrFail(long timeout,TimeUnit unit) {
        try {
            return get(timeout, unit);
        } catch (InterruptedException e) {
            throw new InternalError("TXPMFuture.get got interrupted");
        } catch (ExecutionException e) {
            Throwable t = e.getCause();
            if (t instanceof RuntimeException) {
                throw (RuntimeException)t;
            } else {
                throw new RuntimeException(e.getCause());
            }
        } catch (TimeoutException e) {
            throw new TXPMTimeoutException();
        }
    }

    // Implemented to conform to TXPMQuery.IOnReply.
    public void onReply(TXPMQuery query, TXPMReply response) {
        try {
            // DONE is set before put(), so TXPMQuery.onReady() sends further replies to its own
            // buffer instead of blocking here.
            state = State.DONE;
            reply.put((T)response);
            cleanUp();
        } catch (InterruptedException ignore) {
            // if reply is full then this is a bug- reply is meant to have
            // exactly one reply.
            throw new InternalError("TXPMFuture.put was waiting(!) and got interrupted");
        } catch(Exception e) {
            throw propagate(e);
        }
    }

    private void cleanUp() {
        // Do we have callbacks or anything else to run?  Would be called here.
    }

    /**
     * Throws rather than returns; the callers' "throw propagate(e)" only satisfies the compiler.
     */
    private RuntimeException propagate(Throwable t) {
        // What do we do with an exception from onReply/cancel?
        throw new RuntimeException(t);
    }
}
