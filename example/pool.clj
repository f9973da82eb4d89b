;; A pool made with proxy in the class's namespace, so proxy loads the project's class.
(ns czlab.basal.proc
  (:import [java.util.concurrent Callable LinkedBlockingQueue
            RejectedExecutionException ThreadPoolExecutor TimeUnit]))

(def finished (atom 0))

(def ^ThreadPoolExecutor pool
  (proxy [ThreadPoolExecutor] [2 2 0 TimeUnit/SECONDS (LinkedBlockingQueue.)]
    (afterExecute [task error]
      (swap! finished inc))))

(println "class:" (class pool))

(let [futures (mapv (fn [n] (.submit pool ^Callable (fn [] (* n n)))) (range 1 6))]
  (println "results:" (mapv #(.get ^java.util.concurrent.Future %) futures)))

(update-proxy pool {"toString" (fn [this] "example pool")})
(println "mapped:" (sort (keys (proxy-mappings pool))) "->" (str pool))

(.shutdown pool)
(try
  (.submit pool ^Callable (fn [] :late))
  (catch RejectedExecutionException e
    (println "rejected:" (.getName (class e)) (.getMessage e))))
(println "terminated:" (.awaitTermination pool 10 TimeUnit/SECONDS)
         "finished tasks:" @finished)
