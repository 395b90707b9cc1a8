/*
 * Provides the base of a debugger connection: a read loop on a pooled thread and a write loop on
 * the thread that calls connect, sharing one lock. send stamps each outgoing message with a rising
 * request id and queues it, and processCommands writes the queue in order and starts a timeout for
 * requests that carry one. The read loop passes each incoming Response to the handler registered
 * for its id, and any other message to handlers registered for its runtime class. Timeouts are
 * kept as absolute deadlines and checked by an Alarm tied to this connection's lifetime. The
 * subclass factories build the reader and writer during construction.
 */
package com.jetbrains.php.debug.connection;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.MultiValuesMap;
import com.intellij.openapi.util.Ref;
import com.intellij.util.Alarm;
import com.intellij.util.EventDispatcher;
import com.jetbrains.php.debug.PhpDebugConnectionInfo;
import com.jetbrains.php.debug.PhpDebugSessionLogger;
import com.jetbrains.php.debug.common.PhpDebugProcess;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpDebugConnection<I extends InputMessage, O extends OutputMessage> implements PhpDebugConnectionInfo, Disposable {

  protected static final Logger LOG = Logger.getInstance(PhpDebugConnection.class);

  /**
   * Guards the stop and disposed flags, the status and the handler maps.
   */
  protected final Object myLock;
  private boolean myStoppedReading, myStoppedWriting;

  private boolean myDisposed;

  /**
   * Keyed by request id; an entry leaves when a response with that id arrives or when its deadline
   * passes.
   */
  protected final Int2ObjectMap<TimeoutHandler> myTimeoutHandlers;
  protected final Alarm myTimeoutAlarm;

  private final AtomicInteger myRequestId;

  protected Thread myReadThread;
  protected Thread myWriteThread;

  /**
   * Keyed by the id that send assigns to each request.
   */
  private final Int2ObjectMap<ResponseHandler<?, ?>> myResponseHandlers;
  protected final MultiValuesMap<Class<? extends Message>, InputHandler<? extends Message>> myNotificationHandlers;
  protected LinkedBlockingQueue<O> myRequests;

  protected InputReader<I> myInputReader;
  protected OutputWriter<O> myOutputWriter;
  /**
   * Volatile so the first-call check in initializeConnection sees writes made by other threads.
   */
  private volatile boolean myInitialized;

  protected final EventDispatcher<ConnectionListener> myDispatcher = EventDispatcher.create(ConnectionListener.class);
  private ConnectionStatus myStatus = ConnectionStatus.NOT_CONNECTED;

  public PhpDebugConnection(@NotNull final InputStream inputStream,
                            @NotNull final OutputStream outputStream) {
    myLock = new Object();
    myStoppedReading = false;
    myStoppedWriting = false;
    myDisposed = false;
    myTimeoutHandlers = new Int2ObjectOpenHashMap<>();
    myRequestId = new AtomicInteger(0);
    myResponseHandlers = new Int2ObjectOpenHashMap<>();
    myNotificationHandlers = new MultiValuesMap<>();
    myInitialized = false;
    myTimeoutAlarm = new Alarm(Alarm.ThreadToUse.POOLED_THREAD, this);
    myRequests = new LinkedBlockingQueue<>();
    init(inputStream, outputStream);
  }

  public void addListener(@NotNull ConnectionListener listener) {
    myDispatcher.addListener(listener);
  }

  public void removeListener(@NotNull ConnectionListener listener) {
    myDispatcher.removeListener(listener);
  }

  /**
   * The status is stored under the lock, and listeners are notified after the lock is released.
   */
  public void setStatus(final ConnectionStatus status) {
    synchronized (myLock) {
      myStatus = status;
    }
    myDispatcher.getMulticaster().statusChanged(this, status);
  }

  public ConnectionStatus getStatus() {
    synchronized (myLock) {
      return myStatus;
    }
  }

  /**
   * Re-announces the current status to listeners without changing it; Java monitors are reentrant,
   * so the nested synchronized block in setStatus does not block.
   */
  public void updateStatus() {
    synchronized (myLock) {
      setStatus(getStatus());
    }
  }

  /**
   * The flag is set once under the lock, so repeated calls stop the threads only once; it also
   * turns later timeout checks and scheduling into no-ops.
   */
  @Override
  public void dispose() {
    synchronized (myLock) {
      if (myDisposed) {
        return;
      }
      myDisposed = true;
    }
    stop();
  }

  private void init(@NotNull final InputStream inputStream, @NotNull final OutputStream outputStream) {
    myInputReader = createInputReader(inputStream);
    myOutputWriter = createOutputWriter(outputStream);
  }

  public abstract void init() throws IOException;

  /**
   * Removes expired handlers under the lock and runs their actions after releasing it, so no
   * action runs while the lock is held, then plans the next check for whatever is left.
   */
  public void checkTimeout() {
    synchronized (myLock) {
      if (myDisposed) {
        return;
      }
    }

    logEvent("Checking timeout");
    List<TimeoutHandler> timedOut = new ArrayList<>();
    synchronized (myLock) {
      final long time = System.currentTimeMillis();
      // The test is strict: with a deadline of 1000, a check at 1000 keeps the handler and a check
      // at 1001 fires it.
      myTimeoutHandlers.values().removeIf(timeoutHandler -> {
        if (time > timeoutHandler.myLastTime) {
          timedOut.add(timeoutHandler);
          return true;
        }
        return false;
      });
    }
    for (TimeoutHandler handler : timedOut) {
      logEvent("performing timeout action: " + handler.myAction);
      handler.myAction.run();
    }
    scheduleTimeoutCheck();
  }

  /**
   * Finds the earliest pending deadline and plans a check 100 ms after it; with no pending
   * handlers nothing is scheduled.
   */
  protected void scheduleTimeoutCheck() {
    synchronized (myLock) {
      if (myDisposed) {
        return;
      }
    }

    Ref<Long> nextTime = Ref.create(Long.MAX_VALUE);
    synchronized (myLock) {
      if (myTimeoutHandlers.isEmpty()) {
        return;
      }
      for (TimeoutHandler handler : myTimeoutHandlers.values()) {
        nextTime.set(Math.min(nextTime.get(), handler.myLastTime));
      }
    }
    // Example: earliest deadline 5000, now 4000 gives 1100 ms and an alarm; now 5095 gives 5 ms,
    // so the check runs at once on this thread.
    int delay = (int)(nextTime.get() - System.currentTimeMillis() + 100);
    logEvent("schedule timeout check in " + delay + "ms");
    // do not schedule check too often
    if (delay > 10) {
      // Cancelling first leaves at most one pending check, and the new one replaces any earlier
      // one.
      myTimeoutAlarm.cancelAllRequests();
      myTimeoutAlarm.addRequest(() -> checkTimeout(), delay);
    }
    else {
      checkTimeout();
    }
  }

  public int getNextRequestId() {
    // The counter starts at 0, so the first id is 1.
    return myRequestId.incrementAndGet();
  }

  /**
   * timeout is in milliseconds from now and is stored as a deadline; registering the same id again
   * replaces the earlier handler.
   */
  public void registerTimeoutHandler(int requestId, int timeout, Runnable onTimeout) {
    synchronized (myLock) {
      myTimeoutHandlers.put(requestId, new TimeoutHandler(onTimeout, System.currentTimeMillis() + timeout));
    }
    scheduleTimeoutCheck();
  }

  /**
   * The caller becomes the writer thread before the reader starts, because the reader interrupts
   * it when it ends; processCommands then blocks until interrupted or writing fails.
   */
  private void start() {
    myWriteThread = Thread.currentThread();
    startReading();
    processCommands();
  }

  public void stop() {
    stopReading();
    stopWriting();
  }

  private void stopWriting() {
    synchronized (myLock) {
      if (myStoppedWriting) {
        return;
      }
      myStoppedWriting = true;
    }
    if (myWriteThread != null) {
      // The interrupt wakes the writer from its blocking take on the queue.
      myWriteThread.interrupt();
    }
  }

  private void stopReading() {
    synchronized (myLock) {
      if (myStoppedReading) {
        return;
      }
      myStoppedReading = true;
    }
    if (myReadThread != null) {
      myReadThread.interrupt();
    }
  }

  public <R extends Response> void registerResponseHandler(Request<R> request, @NotNull ResponseHandler<R, ?> handler) {
    synchronized (myLock) {
      myResponseHandlers.put(request.getRequestId(), handler);
    }
  }

  public <T extends Message> void registerClassHandler(@NotNull Class<T> aClass, @NotNull InputHandler<T> handler) {
    synchronized (myLock) {
      myNotificationHandlers.put(aClass, handler);
    }
  }

  /**
   * @return true if response handler was found
   */
  @SuppressWarnings({"ConstantConditions"})
  protected boolean handleResponse(@NotNull Response response) {
    // The timeout is cancelled before the handler lookup, so a response stops its timeout even
    // when no handler is registered.
    final int requestId = response.getRequestId();
    ResponseHandler responseHandler;

    synchronized (myLock) {
      myTimeoutHandlers.remove(requestId);
      responseHandler = myResponseHandlers.get(requestId);
    }
    if (responseHandler == null) {
      return false;
    }

    if (response.isSuccessResponse()) {
      try {
        responseHandler.onSuccessResponse(response);
      }
      catch (ClassCastException e) {
        // A handler that cannot cast the response to its expected type ends up here, and the
        // subclass decides what to do.
        handleClassCastException(e);
      }
    }
    else {
      responseHandler.onErrorResponse(response);
    }
    return true;
  }

  protected abstract void handleClassCastException(@NotNull ClassCastException e);

  public <R extends Response, ER extends Response> void send(@NotNull final Request<R> request,
                                                             @Nullable final ResponseHandler<R, ER> responseHandler) {
    // A fresh id is assigned and the handler registered before queuing, so a reply that arrives
    // right after the write finds its handler.
    request.setRequestId(getNextRequestId());
    if (responseHandler != null) {
      registerResponseHandler(request, responseHandler);
    }
    try {
      ((LinkedBlockingQueue)myRequests).put(request);
    }
    catch (InterruptedException e) {
      // ignore
    }


  }

  @SuppressWarnings({"unchecked", "ConstantConditions"})
  protected void handleInput(@NotNull I notification) {
    Collection<InputHandler<? extends Message>> notificationHandlers;
    synchronized (myLock) {
      notificationHandlers = myNotificationHandlers.get(notification.getClass());
    }
    if (notificationHandlers != null) {
      for (InputHandler handler : notificationHandlers) {
        handler.onResponse(notification);
      }
    }
  }


  /**
   * Messages are written in the order they are queued; an interrupt while queuing drops the
   * message after logging.
   */
  public void send(@NotNull final O notification) {
    try {
      myRequests.put(notification);
    }
    catch (InterruptedException e) {
      LOG.debug("cannot send request", e);
    }
  }

  public abstract void startDetach(@Nullable final String reason);

  public boolean isIncludeReturnValueBreakpointSupported() {
    return false;
  }

  /**
   * The debug session attached to XDebugSession is active.
   */
  protected abstract boolean isDebugSessionActive();

  protected static class TimeoutHandler {
    private final Runnable myAction;
    private final long myLastTime;

    public TimeoutHandler(Runnable action, long lastTime) {
      myAction = action;
      myLastTime = lastTime;
    }
  }

  /**
   * The loop runs while the session is active; a Response with a registered handler is consumed,
   * and any other message goes to the class handlers. When the loop ends, the writer is
   * interrupted so that connect returns.
   */
  protected void startReading() {
    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      myReadThread = Thread.currentThread();
      try {
        while (isDebugSessionActive()) {
          final I message = myInputReader.read();
          logMessage(message, "<-");
          if (message instanceof Response) {
            if (handleResponse((Response)message)) {
              continue;
            }
          }
          handleInput(message);
        }
      }
      catch (IOException e) {
        logEvent(e.getMessage());
      }
      finally {
        myWriteThread.interrupt();
        logEvent("stop reading");
        synchronized (myLock) {
          myStoppedReading = true;
        }
      }
    });
  }

  /**
   * The timeout is registered when the request leaves the queue, so its deadline counts from the
   * write, not from send. The loop ends on an interrupt or an IOException.
   */
  protected void processCommands() {
    try {
      while (true) {
        O request = myRequests.take();
        if (request instanceof Request) {
          Runnable onTimeout = ((Request)request).getOnTimeout();
          if (onTimeout != null) {
            registerTimeoutHandler(((Request)request).getRequestId(), ((Request)request).getTimeout(), onTimeout);
          }
        }
        myOutputWriter.write(request);
        logMessage(request, "->");
      }
    }
    catch (InterruptedException | IOException e) {
      // ignore
    }
    finally {
      logEvent("stop writing");
    }
  }

  public final void log(String text) {
    final StringBuilder builder = new StringBuilder();
    // The hashCode prefix tells apart log lines from different connections.
    builder.append(hashCode()).append("#").append(text);
    if (LOG.isDebugEnabled()) {
      LOG.debug(builder.toString());
    }
  }

  protected final void logMessage(Object message, String direction) {
    if (LOG.isTraceEnabled()) {
      final StringBuilder builder = new StringBuilder();
      String fullClassName = message.getClass().getName();
      // Keeps only the simple class name, e.g. "a.b.Foo" becomes "Foo".
      builder.append(direction).append(fullClassName.substring(fullClassName.lastIndexOf(".") + 1));
      builder.append(" '").append(message.toString()).append("'");
      LOG.trace(hashCode() + "#" + builder.toString());
    }
  }

  public final void logEvent(String text) {
    log("---" + text);
  }

  /**
   * Blocks the calling thread for the whole life of the connection, moving the status from
   * CONNECTED to DISCONNECTED around it.
   */
  public void connect() {
    setStatus(ConnectionStatus.CONNECTED);
    log("----connection started");
    start();
    log("----connection stopped");
    setStatus(ConnectionStatus.DISCONNECTED);
  }

  @NotNull
  protected abstract InputReader<I> createInputReader(final InputStream inputStream);

  @NotNull
  protected abstract OutputWriter<O> createOutputWriter(final OutputStream outputStream);

  @NotNull
  public abstract String getSessionId();

  @NotNull
  public abstract String getFilePath();

  public abstract void evalBoolean(@NotNull String expression, @NotNull String frameId,
                                   @NotNull PhpDebugProcess.BooleanEvaluateCallback callback);

  public abstract void evalString(@NotNull String expression, @NotNull String frameId, @NotNull PhpDebugProcess.StringEvaluateCallback callback);

  /**
   * Only the first call initializes; later calls get initialized(false) at once.
   */
  public final void initializeConnection(@NotNull PhpDebugProcess.InitializeCallback callback, boolean isExternalConnection, boolean isZeroConfigConnection) {
    if (myInitialized) {
      callback.initialized(false);
      return;
    }
    myInitialized = true;
    PhpDebugSessionLogger.getInstance().logSessionStarted(this, isExternalConnection, isZeroConfigConnection);
    initialize(callback, isExternalConnection);
  }

  protected abstract void initialize(@NotNull PhpDebugProcess.InitializeCallback callback, boolean isExternalConnection);
}
