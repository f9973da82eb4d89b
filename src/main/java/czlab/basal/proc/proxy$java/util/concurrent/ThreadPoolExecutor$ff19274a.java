/*
 * A ThreadPoolExecutor subclass in which each overridden method can be replaced at run time by a
 * Clojure function, looked up by the method's name in a shared persistent map. Each override reads
 * the volatile map and fetches the entry under its own name. If there is one, it invokes it with
 * this executor first and the original arguments boxed; if not, it calls the ThreadPoolExecutor
 * implementation. __initClojureFnMappings installs the map and __updateClojureFnMappings merges
 * into it, so setup must call init before update. Function results are cast back to the declared
 * return type, and checked exceptions escape through sneakyThrow.
 */
package czlab.basal.proc.proxy$java.util.concurrent;

import clojure.lang.IFn;
import clojure.lang.IPersistentMap;
import clojure.lang.IProxy;
import clojure.lang.Numbers;
import clojure.lang.RT;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The four constructors only forward to the matching ThreadPoolExecutor constructors and leave the
 * map null. RT.get on a null map yields null, so until a map is installed every method behaves
 * like the plain superclass.
 */
public
class ThreadPoolExecutor$ff19274a
  extends ThreadPoolExecutor
  implements IProxy
{
  /**
   * Keys are method-name strings and values are IFn. The field is volatile so that a map installed
   * or updated on one thread is seen by worker threads on their next lookup; each method reads it
   * once per call.
   */
  private volatile IPersistentMap fnMap;


  public ThreadPoolExecutor$ff19274a(final int corePoolSize, final int maximumPoolSize, final long keepAliveTime,
                                     final TimeUnit unit, final BlockingQueue workQueue) {
    super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue) ;
  }


  public ThreadPoolExecutor$ff19274a(final int corePoolSize, final int maximumPoolSize, final long keepAliveTime,
                                     final TimeUnit unit, final BlockingQueue workQueue,
                                     final ThreadFactory threadFactory) {
    super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory) ;
  }


  public ThreadPoolExecutor$ff19274a(final int corePoolSize, final int maximumPoolSize, final long keepAliveTime,
                                     final TimeUnit unit, final BlockingQueue workQueue,
                                     final ThreadFactory threadFactory,
                                     final RejectedExecutionHandler handler) {
    super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory, handler) ;
  }


  public ThreadPoolExecutor$ff19274a(final int corePoolSize, final int maximumPoolSize, final long keepAliveTime,
                                     final TimeUnit unit, final BlockingQueue workQueue,
                                     final RejectedExecutionHandler handler) {
    super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, handler) ;
  }


  /**
   * Replaces the whole map and drops any earlier entries; passing null sends every method back to
   * the superclass behavior.
   */
  public void __initClojureFnMappings(final IPersistentMap map) {
    this.fnMap = map ;
  }


  /**
   * Consing a map into a persistent map adds each of its entries, and a key already present takes
   * the new function. For example, {"execute" f, "shutdown" g} updated with {"execute" h} yields
   * execute→h and shutdown→g. With no map installed yet the field is null and this throws
   * NullPointerException.
   */
  public void __updateClojureFnMappings(final IPersistentMap map) {
    this.fnMap =
      (IPersistentMap)this.fnMap.cons(map) ;
  }


  public IPersistentMap __getClojureFnMappings() {
    return this.fnMap ;
  }


  public long getKeepAliveTime(final TimeUnit unit) {
    // Numeric results go through Number, so the function may return any numeric type; a Clojure
    // long 30 comes back as 30L. Returning nil or a non-number fails with NullPointerException or
    // ClassCastException.
    final IFn fn = (IFn)RT.get(this.fnMap, "getKeepAliveTime") ;
    return ((Number)(fn != null ? fn.invoke(this,unit) :
                     Long.valueOf(super.getKeepAliveTime(unit)))).longValue() ;
  }


  public int getPoolSize() {
    final IFn fn = (IFn)RT.get(this.fnMap, "getPoolSize") ;
    // intValue narrows a wider result, so a function returning 4294967299 (2^32 + 3) yields 3
    // here.
    return ((Number)(fn != null ? fn.invoke(this) :
                     Integer.valueOf(super.getPoolSize()))).intValue() ;
  }


  public boolean isTerminating() {
    final IFn fn = (IFn)RT.get(this.fnMap, "isTerminating") ;
    // The result must be a java.lang.Boolean; nil or any other truthy Clojure value fails the
    // cast, unlike Clojure's own truth test.
    return ((Boolean)(fn != null ? fn.invoke(this) :
                      Boolean.valueOf(super.isTerminating()))).booleanValue() ;
  }


  /**
   * The superclass calls this itself once the pool has fully terminated, so a mapped function runs
   * inside the executor's shutdown sequence rather than from user code.
   */
  public void terminated() {
    final IFn fn = (IFn)RT.get(this.fnMap, "terminated") ;
    if(fn != null) {
      fn.invoke(this) ;
    }else{
      super.terminated() ;
    }
  }


  public void allowCoreThreadTimeOut(final boolean value) {
    final IFn fn = (IFn)RT.get(this.fnMap, "allowCoreThreadTimeOut") ;
    if(fn != null) {
      // The primitive boolean is boxed to one of the two canonical Boolean constants before it
      // reaches the function.
      fn.invoke(this, value?Boolean.TRUE:Boolean.FALSE) ;
    }else{
      super.allowCoreThreadTimeOut(value) ;
    }
  }


  public boolean equals(final Object other) {
    // equals and hashCode are looked up separately, so a map that replaces only one of them lets
    // the two disagree for hash-based collections.
    final IFn fn = (IFn)RT.get(this.fnMap, "equals") ;
    return ((Boolean)(fn != null ? fn.invoke(this,other) :
                      Boolean.valueOf(super.equals(other)))).booleanValue() ;
  }


  public boolean allowsCoreThreadTimeOut() {
    final IFn fn = (IFn)RT.get(this.fnMap, "allowsCoreThreadTimeOut") ;
    return ((Boolean)(fn != null ? fn.invoke(this) :
                      Boolean.valueOf(super.allowsCoreThreadTimeOut()))).booleanValue() ;
  }


  public int getCorePoolSize() {
    final IFn fn = (IFn)RT.get(this.fnMap, "getCorePoolSize") ;
    return ((Number)(fn != null ? fn.invoke(this) :
                     Integer.valueOf(super.getCorePoolSize()))).intValue() ;
  }


  public boolean isTerminated() {
    final IFn fn = (IFn)RT.get(this.fnMap, "isTerminated") ;
    return ((Boolean)(fn != null ? fn.invoke(this) :
                      Boolean.valueOf(super.isTerminated()))).booleanValue() ;
  }


  public void setKeepAliveTime(final long time, final TimeUnit unit) {
    final IFn fn = (IFn)RT.get(this.fnMap, "setKeepAliveTime") ;
    if(fn != null) {
      // The long is boxed with Numbers.num, so the function receives a Long, not a primitive.
      fn.invoke(this, Numbers.num(time), unit) ;
    }else{
      super.setKeepAliveTime(time, unit) ;
    }
  }


  public Object invokeAny(final Collection tasks) {
    // The superclass version declares checked exceptions that this override does not. Any
    // throwable, whether from the mapped function or from super, is therefore caught and rethrown
    // unchanged through sneakyThrow.
    try {
      // Both invokeAny overloads share this one key, so a single function must accept the
      // two-argument call and the four-argument call with timeout and unit.
      final IFn fn = (IFn)RT.get(this.fnMap, "invokeAny") ;
      return fn != null ? fn.invoke(this,tasks) :
        super.invokeAny(tasks) ;
    } catch (final Throwable e) {
      throw sneakyThrow(e) ;
    }
  }


  public List invokeAll(final Collection tasks) {
    try {
      final IFn fn = (IFn)RT.get(this.fnMap, "invokeAll") ;
      return (List)(fn != null ? fn.invoke(this,tasks) :
                    super.invokeAll(tasks)) ;
    } catch (final Throwable e) {
      throw sneakyThrow(e) ;
    }
  }


  public Future submit(final Runnable task) {
    // All three submit overloads look up the same "submit" entry. One function receives (executor,
    // Runnable), (executor, Runnable, result) or (executor, Callable) and must tell them apart
    // itself.
    final IFn fn = (IFn)RT.get(this.fnMap, "submit") ;
    return (Future)(fn != null ? fn.invoke(this,task) :
                    super.submit(task)) ;
  }


  public int prestartAllCoreThreads() {
    final IFn fn = (IFn)RT.get(this.fnMap, "prestartAllCoreThreads") ;
    return ((Number)(fn != null ? fn.invoke(this) :
                     Integer.valueOf(super.prestartAllCoreThreads()))).intValue() ;
  }


  public void setRejectedExecutionHandler(final RejectedExecutionHandler handler) {
    final IFn fn = (IFn)RT.get(this.fnMap, "setRejectedExecutionHandler") ;
    if(fn != null) {
      fn.invoke(this, handler) ;
    }else{
      super.setRejectedExecutionHandler(handler) ;
    }
  }


  public RunnableFuture newTaskFor(final Callable callable) {
    // The superclass submit methods use newTaskFor to wrap tasks, so mapping it also changes the
    // Future type that unmapped submit calls return.
    final IFn fn = (IFn)RT.get(this.fnMap, "newTaskFor") ;
    return (RunnableFuture)(fn != null ? fn.invoke(this,callable) :
                            super.newTaskFor(callable)) ;
  }


  public Object clone() {
    try {
      final IFn fn = (IFn)RT.get(this.fnMap, "clone") ;
      // Any exception from super.clone or from the mapped function is rethrown unchanged through
      // sneakyThrow.
      return fn != null ? fn.invoke(this) :
        super.clone() ;
    } catch (final Throwable e) {
      throw sneakyThrow(e) ;
    }
  }


  public List shutdownNow() {
    final IFn fn = (IFn)RT.get(this.fnMap, "shutdownNow") ;
    return (List)(fn != null ? fn.invoke(this) :
                  super.shutdownNow()) ;
  }


  public boolean remove(final Runnable task) {
    final IFn fn = (IFn)RT.get(this.fnMap, "remove") ;
    return ((Boolean)(fn != null ? fn.invoke(this,task) :
                      Boolean.valueOf(super.remove(task)))).booleanValue() ;
  }


  public String toString() {
    final IFn fn = (IFn)RT.get(this.fnMap, "toString") ;
    // A mapped toString must return a String or nil; any other value fails the cast.
    return (String)(fn != null ? fn.invoke(this) :
                    super.toString()) ;
  }


  public int getActiveCount() {
    final IFn fn = (IFn)RT.get(this.fnMap, "getActiveCount") ;
    return ((Number)(fn != null ? fn.invoke(this) :
                     Integer.valueOf(super.getActiveCount()))).intValue() ;
  }


  /**
   * The pool calls this on the worker thread just before that thread runs the task. afterExecute
   * below runs on the same thread afterward, with error null when the task finished normally.
   */
  public void beforeExecute(final Thread thread, final Runnable task) {
    final IFn fn = (IFn)RT.get(this.fnMap, "beforeExecute") ;
    if(fn != null) {
      fn.invoke(this, thread, task) ;
    }else{
      super.beforeExecute(thread, task) ;
    }
  }


  public void setMaximumPoolSize(final int size) {
    final IFn fn = (IFn)RT.get(this.fnMap, "setMaximumPoolSize") ;
    if(fn != null) {
      // The int argument is boxed to Integer, unlike the long-valued methods, which pass a Long
      // built by Numbers.num.
      fn.invoke(this, Integer.valueOf(size)) ;
    }else{
      super.setMaximumPoolSize(size) ;
    }
  }


  public int getMaximumPoolSize() {
    final IFn fn = (IFn)RT.get(this.fnMap, "getMaximumPoolSize") ;
    return ((Number)(fn != null ? fn.invoke(this) :
                     Integer.valueOf(super.getMaximumPoolSize()))).intValue() ;
  }


  public void setCorePoolSize(final int size) {
    final IFn fn = (IFn)RT.get(this.fnMap, "setCorePoolSize") ;
    if(fn != null) {
      fn.invoke(this, Integer.valueOf(size)) ;
    }else{
      super.setCorePoolSize(size) ;
    }
  }


  public Object invokeAny(final Collection tasks, final long timeout,
                          final TimeUnit unit) {
    try {
      final IFn fn = (IFn)RT.get(this.fnMap, "invokeAny") ;
      // The function receives the timeout as a boxed Long, followed by the unit, in the same order
      // as the Java signature.
      return fn != null ? fn.invoke(this, tasks, Numbers.num(timeout), unit) :
        super.invokeAny(tasks,timeout,unit) ;
    } catch (final Throwable e) {
      throw sneakyThrow(e) ;
    }
  }


  public int getLargestPoolSize() {
    final IFn fn = (IFn)RT.get(this.fnMap, "getLargestPoolSize") ;
    return ((Number)(fn != null ? fn.invoke(this) :
                     Integer.valueOf(super.getLargestPoolSize()))).intValue() ;
  }


  public boolean prestartCoreThread() {
    final IFn fn = (IFn)RT.get(this.fnMap, "prestartCoreThread") ;
    return ((Boolean)(fn != null ? fn.invoke(this) :
                      Boolean.valueOf(super.prestartCoreThread()))).booleanValue() ;
  }


  public int hashCode() {
    // A mapped hashCode may return any Number; it is narrowed with intValue like the other int
    // results.
    final IFn fn = (IFn)RT.get(this.fnMap, "hashCode") ;
    return ((Number)(fn != null ? fn.invoke(this) :
                     Integer.valueOf(super.hashCode()))).intValue() ;
  }


  public ThreadFactory getThreadFactory() {
    final IFn fn = (IFn)RT.get(this.fnMap, "getThreadFactory") ;
    return (ThreadFactory)(fn != null ? fn.invoke(this) :
                           super.getThreadFactory()) ;
  }


  public Future submit(final Runnable task, final Object result) {
    final IFn fn = (IFn)RT.get(this.fnMap, "submit") ;
    return (Future)(fn != null ? fn.invoke(this,task,result) :
                    super.submit(task,result)) ;
  }


  public RunnableFuture newTaskFor(final Runnable task, final Object result) {
    final IFn fn = (IFn)RT.get(this.fnMap, "newTaskFor") ;
    return (RunnableFuture)(fn != null ? fn.invoke(this,task,result) :
                            super.newTaskFor(task,result)) ;
  }


  public void purge() {
    final IFn fn = (IFn)RT.get(this.fnMap, "purge") ;
    if(fn != null) {
      fn.invoke(this) ;
    }else{
      super.purge() ;
    }
  }


  public void execute(final Runnable task) {
    // The superclass submit methods hand their wrapped tasks to execute. A mapped execute
    // therefore also receives tasks that come in through unmapped submit calls.
    final IFn fn = (IFn)RT.get(this.fnMap, "execute") ;
    if(fn != null) {
      fn.invoke(this, task) ;
    }else{
      super.execute(task) ;
    }
  }


  public long getTaskCount() {
    final IFn fn = (IFn)RT.get(this.fnMap, "getTaskCount") ;
    return ((Number)(fn != null ? fn.invoke(this) :
                 Long.valueOf(super.getTaskCount()))).longValue() ;
  }


  public RejectedExecutionHandler getRejectedExecutionHandler() {
    final IFn fn = (IFn)RT.get(this.fnMap, "getRejectedExecutionHandler") ;
    return (RejectedExecutionHandler)(fn != null ? fn.invoke(this) :
                                      super.getRejectedExecutionHandler()) ;
  }


  public BlockingQueue getQueue() {
    final IFn fn = (IFn)RT.get(this.fnMap, "getQueue") ;
    return (BlockingQueue)(fn != null ? fn.invoke(this) :
                           super.getQueue()) ;
  }


  public void setThreadFactory(final ThreadFactory threadFactory) {
    final IFn fn = (IFn)RT.get(this.fnMap, "setThreadFactory") ;
    if(fn != null) {
      fn.invoke(this, threadFactory) ;
    }else{
      super.setThreadFactory(threadFactory) ;
    }
  }


  public Future submit(final Callable task) {
    final IFn fn = (IFn)RT.get(this.fnMap, "submit") ;
    return (Future)(fn != null ? fn.invoke(this,task) :
                    super.submit(task)) ;
  }


  public void shutdown() {
    // With no function mapped, the superclass starts an orderly shutdown. Once the pool finishes,
    // it eventually calls terminated above, which may itself be mapped.
    final IFn fn = (IFn)RT.get(this.fnMap, "shutdown") ;
    if(fn != null) {
      fn.invoke(this) ;
    }else{
      super.shutdown() ;
    }
  }


  public void afterExecute(final Runnable task, final Throwable error) {
    final IFn fn = (IFn)RT.get(this.fnMap, "afterExecute") ;
    if(fn != null) {
      fn.invoke(this, task, error) ;
    }else{
      super.afterExecute(task, error) ;
    }
  }


  public long getCompletedTaskCount() {
    final IFn fn = (IFn)RT.get(this.fnMap, "getCompletedTaskCount") ;
    return ((Number)(fn != null ? fn.invoke(this) :
                     Long.valueOf(super.getCompletedTaskCount()))).longValue() ;
  }


  public boolean isShutdown() {
    final IFn fn = (IFn)RT.get(this.fnMap, "isShutdown") ;
    return ((Boolean)(fn != null ? fn.invoke(this) :
                      Boolean.valueOf(super.isShutdown()))).booleanValue() ;
  }


  public List invokeAll(final Collection tasks, final long timeout,
                        final TimeUnit unit) {
    try {
      final IFn fn = (IFn)RT.get(this.fnMap, "invokeAll") ;
      // This shares the "invokeAll" key with the one-argument overload, so the same function also
      // gets this four-argument call.
      return (List)(fn != null ? fn.invoke(this, tasks, Numbers.num(timeout), unit) :
                    super.invokeAll(tasks,timeout,unit)) ;
    } catch (final Throwable e) {
      throw sneakyThrow(e) ;
    }
  }


  public boolean awaitTermination(final long timeout, final TimeUnit unit) {
    try {
      final IFn fn = (IFn)RT.get(this.fnMap, "awaitTermination") ;
      // The call may block until termination or timeout. An InterruptedException raised while
      // waiting reaches the caller unchanged through sneakyThrow, even though this signature
      // declares none.
      return ((Boolean)(fn != null ? fn.invoke(this, Numbers.num(timeout), unit) :
                        Boolean.valueOf(super.awaitTermination(timeout,unit)))).booleanValue() ;
    } catch (final Throwable e) {
      throw sneakyThrow(e) ;
    }
  }


  // Rethrows any throwable, checked ones included, without declaring it.
  private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown)
    throws T
  {
    // The cast to T is unchecked and erased, so the compiler accepts rethrowing a checked
    // exception from a method that declares none. Callers write throw sneakyThrow(e) so the
    // compiler sees the branch end, although this method never returns normally.
    throw (T) thrown ;
  }

}
