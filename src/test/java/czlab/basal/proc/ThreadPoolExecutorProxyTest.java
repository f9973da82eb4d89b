/*
 * Tests a Clojure proxy subclass of ThreadPoolExecutor. With no mappings it behaves as a plain
 * executor. Mappings installed by proxy, init-proxy, update-proxy or __initClojureFnMappings
 * replace methods by name. JUnit builds a fresh instance per test, so each test starts with its
 * own single-thread pool, and the @After hook shuts down whatever the field holds at the end,
 * including a pool a test swapped in. Forms are evaluated in the proxy's namespace through eval,
 * and fn and kw turn strings into the functions and keywords used as mappings and expected values.
 */
package czlab.basal.proc;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import clojure.java.api.Clojure;
import clojure.lang.IDeref;
import clojure.lang.IFn;
import clojure.lang.RT;
import czlab.basal.proc.proxy$java.util.concurrent.ThreadPoolExecutor$ff19274a;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;

public class ThreadPoolExecutorProxyTest {

  /**
   * Looked up once; invoking it on a read form compiles and runs that form.
   */
  private static final IFn EVAL = Clojure.var("clojure.core", "eval") ;

  /**
   * One core and one maximum thread, zero keep-alive and an unbounded queue, so every task here
   * runs in order on one worker.
   */
  private ThreadPoolExecutor$ff19274a pool =
    new ThreadPoolExecutor$ff19274a(1, 1, 0, SECONDS, new LinkedBlockingQueue()) ;

  @After
  public void stop() {
    // shutdownNow interrupts any worker still busy, so no test leaves a live thread behind.
    pool.shutdownNow() ;
  }

  // Compiles the form with *ns* bound to the class's namespace, the way code there is compiled.
  private static Object eval(final String form) {
    // The whole string is read as one form, so the form passed in must be complete Clojure text;
    // the import lets it name the three classes without package prefixes.
    return EVAL.invoke(Clojure.read("(binding [*ns* (create-ns (quote czlab.basal.proc))] (refer-clojure)"
      + " (import (quote [java.util.concurrent ThreadPoolExecutor TimeUnit LinkedBlockingQueue]))"
      + " (eval (quote " + form + ")))")) ;
  }

  private static IFn fn(final String form) {
    return (IFn)eval(form) ;
  }

  /**
   * Reading a keyword yields the interned instance, so it compares equal to keywords returned by
   * mapped functions.
   */
  private static Object kw(final String name) {
    return Clojure.read(":" + name) ;
  }

  @Test
  public void plainPoolWorksAsAThreadPoolExecutor() throws Exception {
    final BlockingQueue<Runnable> rejected = new LinkedBlockingQueue<>() ;
    final RejectedExecutionHandler handler = (task, executor) -> rejected.add(task) ;
    final AtomicInteger threads = new AtomicInteger() ;
    final ThreadFactory factory = task -> { threads.incrementAndGet() ; return new Thread(task) ; } ;
    final BlockingQueue queue = new LinkedBlockingQueue() ;
    // Covers all four constructors. They share one queue, which is safe only because each pool is
    // terminated before the next one runs a task.
    final ThreadPoolExecutor$ff19274a[] built = {
      new ThreadPoolExecutor$ff19274a(2, 3, 5, SECONDS, queue, factory, handler),
      new ThreadPoolExecutor$ff19274a(2, 3, 5, SECONDS, queue, factory),
      new ThreadPoolExecutor$ff19274a(2, 3, 5, SECONDS, queue, handler),
      new ThreadPoolExecutor$ff19274a(2, 3, 5, SECONDS, queue) } ;
    for(final ThreadPoolExecutor$ff19274a each : built) {
      assertEquals(3, each.getMaximumPoolSize()) ;
      assertEquals(5L, each.getKeepAliveTime(SECONDS)) ;
      assertEquals("ran", each.submit(() -> "ran").get()) ;
      each.shutdown() ;
      assertTrue(each.awaitTermination(10, SECONDS)) ;
    }
    // Only the first two pools use the counting factory, and each starts just one worker for its
    // single task, so 1 + 1 = 2.
    assertEquals(2, threads.get()) ;
    // A task given after shutdown goes to the handler the pool was built with.
    final Runnable late = () -> { } ;
    built[0].execute(late) ;
    built[2].execute(late) ;
    // Only pools 0 and 2 were given the collecting handler, so only they are sent the late task.
    assertEquals(Arrays.asList(late, late), Arrays.asList(rejected.toArray())) ;
    final List<Callable<String>> tasks = Arrays.asList(() -> "a", () -> "b") ;
    final CountDownLatch ran = new CountDownLatch(1) ;
    pool.execute(ran::countDown) ;
    assertTrue(ran.await(10, SECONDS)) ;
    assertNull(pool.submit(() -> { }).get()) ;
    assertEquals("r", pool.submit(() -> { }, "r").get()) ;
    // invokeAll returns futures in the order of the task list, so index 1 holds "b".
    assertEquals("b", ((Future)pool.invokeAll(tasks).get(1)).get()) ;
    assertEquals("a", ((Future)pool.invokeAll(tasks, 10, SECONDS).get(0)).get()) ;
    assertTrue(Arrays.asList("a", "b").contains(pool.invokeAny(tasks))) ;
    assertTrue(Arrays.asList("a", "b").contains(pool.invokeAny(tasks, 10, SECONDS))) ;
    // Core and maximum are both 1, so the single worker is reused for every task.
    assertEquals(1, pool.getPoolSize()) ;
    pool.shutdown() ;
    assertTrue(pool.awaitTermination(10, SECONDS)) ;
    // The execute, the two submits and the two invokeAll calls alone give seven tasks. invokeAny
    // may submit one or both of its tasks, so the total is only bounded below.
    assertTrue(pool.getTaskCount() >= 7) ;
    assertEquals(pool.getTaskCount(), pool.getCompletedTaskCount()) ;
    // The pool has terminated with an empty queue, so nothing is left to return.
    assertEquals(Collections.emptyList(), pool.shutdownNow()) ;
  }

  @Test
  public void proxyInTheNamespaceOverridesMethodsByName() throws Exception {
    // The form returns the proxy together with the atom, so Java can read what the overriding
    // setters recorded. Those setters never call the superclass.
    final List made = (List)eval("(let [seen (atom [])]"
      + " [(proxy [ThreadPoolExecutor] [1 1 0 TimeUnit/SECONDS (LinkedBlockingQueue.)]"
      + "   (setKeepAliveTime [t u] (swap! seen conj t))"
      + "   (setMaximumPoolSize [n] (swap! seen conj n))"
      + "   (allowCoreThreadTimeOut [b] (swap! seen conj b))"
      + "   (getCorePoolSize [] 7)"
      + "   (invokeAny ([ts] :short) ([ts t u] [t u]))"
      + "   (newTaskFor ([c] (java.util.concurrent.FutureTask. (fn [] :mine))) ([r v] (java.util.concurrent.FutureTask. r :runnable)))"
      + "   (equals [o] (identical? o :twin))"
      + "   (hashCode [] 42)"
      + "   (toString [] \"mapped\"))"
      + "  seen])") ;
    // Storing it in the field lets @After shut this proxy down.
    pool = (ThreadPoolExecutor$ff19274a)made.get(0) ;
    assertEquals(ThreadPoolExecutor$ff19274a.class, pool.getClass()) ;
    pool.setKeepAliveTime(9, SECONDS) ;
    pool.setMaximumPoolSize(4) ;
    pool.allowCoreThreadTimeOut(true) ;
    // The long and int arguments arrive boxed as Long and Integer, matching 9L and 4.
    assertEquals(Arrays.asList(9L, 4, true), ((IDeref)made.get(1)).deref()) ;
    // The mapped setter skipped the real one, so the keep-alive is still the constructor's 0.
    assertEquals(0L, pool.getKeepAliveTime(SECONDS)) ;
    assertEquals(7, pool.getCorePoolSize()) ;
    // The arity is chosen by argument count: one argument gives :short, three give the vector of
    // time and unit.
    assertEquals(kw("short"), pool.invokeAny(null)) ;
    assertEquals(Arrays.asList(3L, SECONDS), pool.invokeAny(null, 3, SECONDS)) ;
    // submit builds its task through the overridden newTaskFor, so the mapped function's :mine
    // replaces the callable's "theirs".
    assertEquals(kw("mine"), pool.submit(() -> "theirs").get()) ;
    assertEquals(kw("runnable"), pool.submit(() -> { }, "given").get()) ;
    assertTrue(pool.equals(kw("twin"))) ;
    // The override ignores identity, so the pool is not even equal to itself.
    assertFalse(pool.equals(pool)) ;
    assertEquals(42, pool.hashCode()) ;
    assertEquals("mapped", pool.toString()) ;
  }

  @Test
  public void mappingsChangeAndReadAtRunTime() {
    // These functions read and write the instance's map from method-name strings to functions that
    // take this first.
    final IFn init = Clojure.var("clojure.core", "init-proxy") ;
    final IFn update = Clojure.var("clojure.core", "update-proxy") ;
    final IFn mappings = Clojure.var("clojure.core", "proxy-mappings") ;
    final IFn three = fn("(fn [this] 3)") ;
    init.invoke(pool, RT.map("getPoolSize", fn("(fn [this] 7)"), "getActiveCount", three)) ;
    // update-proxy merges into the map that init-proxy set, so getPoolSize becomes 8 while
    // getActiveCount keeps 3.
    update.invoke(pool, RT.map("getPoolSize", fn("(fn [this] 8)"), "getLargestPoolSize", three)) ;
    assertEquals(8, pool.getPoolSize()) ;
    assertEquals(3, pool.getActiveCount()) ;
    assertEquals(3, pool.getLargestPoolSize()) ;
    assertEquals(RT.set("getPoolSize", "getActiveCount", "getLargestPoolSize"),
                 RT.set(RT.seqToArray(RT.keys(mappings.invoke(pool))))) ;
    // init-proxy replaces the whole map, so unmapped getters fall back to ThreadPoolExecutor,
    // which reports 0 because nothing has run.
    init.invoke(pool, RT.map("getLargestPoolSize", three)) ;
    assertEquals(0, pool.getPoolSize()) ;
    assertEquals(0, pool.getActiveCount()) ;
    assertEquals(3, pool.getLargestPoolSize()) ;
    assertEquals(1, ((Map)mappings.invoke(pool)).size()) ;
  }

  @Test
  public void hooksRunOnTheWorkerThreads() throws Exception {
    final BlockingQueue<Object> seen = new LinkedBlockingQueue<>() ;
    // The worker exists before the mapping, so it reads one written by another thread.
    pool.prestartAllCoreThreads() ;
    // Each hook is a closure over the queue, and it receives this before the hook's own arguments.
    pool.__initClojureFnMappings(RT.map(
      "beforeExecute", fn("(fn [q] (fn [this t r] (.put q t)))").invoke(seen),
      "afterExecute", fn("(fn [q] (fn [this r e] (.put q (or e :finished))))").invoke(seen),
      "terminated", fn("(fn [q] (fn [this] (.put q :terminated)))").invoke(seen))) ;
    final RuntimeException boom = new RuntimeException("boom") ;
    // The single worker runs both tasks in order, so the queue fills as thread, :finished, thread,
    // boom, then :terminated.
    pool.execute(() -> { }) ;
    pool.execute(() -> { throw boom ; }) ;
    pool.shutdown() ;
    assertTrue(pool.awaitTermination(10, SECONDS)) ;
    assertNotSame(Thread.currentThread(), seen.poll()) ;
    assertEquals(kw("finished"), seen.poll()) ;
    assertTrue(seen.poll() instanceof Thread) ;
    // afterExecute receives the very exception the task threw.
    assertSame(boom, seen.poll()) ;
    assertEquals(Arrays.asList(kw("terminated")), Arrays.asList(seen.toArray())) ;
  }

  @Test
  public void throwingBeforeExecuteStopsTheTask() throws Exception {
    final AtomicBoolean ran = new AtomicBoolean() ;
    pool.__initClojureFnMappings(RT.map("beforeExecute",
      fn("(fn [this t r] (throw (IllegalStateException. \"no\")))"))) ;
    // A throwing beforeExecute skips the task's run, yet the pool still reaches termination.
    pool.execute(() -> ran.set(true)) ;
    pool.shutdown() ;
    assertTrue(pool.awaitTermination(10, SECONDS)) ;
    assertFalse(ran.get()) ;
  }

  @Test
  public void checkedExceptionsPassThroughUnwrapped() {
    final ExecutorService service = pool ;
    final Callable<Object> fails = () -> { throw new Exception("fails") ; } ;
    // When every task fails, invokeAny wraps a failure in ExecutionException.
    assertThrows(ExecutionException.class, () -> service.invokeAny(Arrays.asList(fails, fails))) ;
    Thread.currentThread().interrupt() ;
    // The set interrupt flag makes awaitTermination throw at once and clears the flag, so it is
    // set again before the next call.
    assertThrows(InterruptedException.class, () -> service.awaitTermination(10, SECONDS)) ;
    Thread.currentThread().interrupt() ;
    final Callable<Object> waits = () -> { new CountDownLatch(1).await() ; return null ; } ;
    // Waiting on the latch-blocked task throws, and invokeAll then cancels that task, interrupting
    // the worker.
    assertThrows(InterruptedException.class, () -> service.invokeAll(Arrays.asList(waits))) ;
    // With no clone mapping, the call reaches Object.clone, which throws because the class is not
    // Cloneable.
    assertThrows(CloneNotSupportedException.class, pool::clone) ;
  }

  @Test
  public void resultsOfTheWrongTypeFail() {
    // Each result must cast to the Java return type. A String for int, a Long for boolean or a
    // keyword for String fail the cast, and nil for a primitive fails on unboxing.
    pool.__initClojureFnMappings(RT.map(
      "getPoolSize", fn("(fn [this] \"seven\")"),
      "isTerminating", fn("(fn [this] 1)"),
      "toString", fn("(fn [this] :named)"),
      "getTaskCount", fn("(fn [this] nil)"),
      "isShutdown", fn("(fn [this] nil)"))) ;
    assertThrows(ClassCastException.class, pool::getPoolSize) ;
    assertThrows(ClassCastException.class, pool::isTerminating) ;
    assertThrows(ClassCastException.class, pool::toString) ;
    assertThrows(NullPointerException.class, pool::getTaskCount) ;
    assertThrows(NullPointerException.class, pool::isShutdown) ;
  }
}
