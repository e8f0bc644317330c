;; Tests the code-coverage extension only through the protocol functions, each time building it
;; from data definitions and the repo map. Scores are coverage fractions times 100, one per
;; definition, or nil where a file changed, a value is missing or the scope is unknown.
(ns ixravan.features.code-coverage.system-map-extension-test
  (:require [clojure.test :refer [deftest is testing]]
            [ixravan.features.code-coverage.system-map-extension :refer [->SystemMapExtension]]
            [ixravan.extensions.system-map-extension :as se]))

;; Rows sit inside a delay, so they are realised only when the extension forces them.
(defn- data-def [repo metric created-at files-changed & rows]
  {:delayed-data (delay rows) :repo repo :metric metric :files-changed files-changed
   :created-at created-at})

;; The scopes are "backend" and "frontend", the last path segments, mapped to repos 1 and 2.
(def repos {"/repos/backend" 1 "/repos/frontend" 2})

;; Keeps only each result's :scores vector, in module order.
(defn- scores [defs & modules]
  (map :scores (se/_score-hotspots (->SystemMapExtension defs repos)
                                   (map (partial hash-map :module) modules))))

(deftest scores-hotspots
  ;; 0.5 and 0.25 become 50.0 and 25.0, in definition order.
  (is (= [{:module "backend/a.clj" :scores [50.0 25.0]}]
         (se/_score-hotspots
          (->SystemMapExtension [(data-def 1 "line-coverage" 1 [] {:path "a.clj" :line-coverage 0.5})
                                 (data-def 1 "branch-coverage" 1 [] {:path "a.clj" :branch-coverage 0.25})]
                                repos)
          [{:module "backend/a.clj"}]))))

(deftest describes-metrics
  (is (= [{:id "line-coverage" :name "Line Coverage" :type "float" :unit "%" :min-value 0
           :max-value 100 :is-positive true}]
         (se/_metrics (->SystemMapExtension [(data-def 1 "line-coverage" 1 [])] repos)))))

(deftest has-id
  (is (= "code-coverage" (se/_id (->SystemMapExtension [] repos)))))

(deftest scoring-rules
  (testing "a changed file gives nil"
    (is (= [[nil] [50.0]]
           ;; a.clj is in files-changed, so its 0.9 scores nil, while b.clj gives 50.0.
           (scores [(data-def 1 "line-coverage" 1 ["a.clj"] {:path "a.clj" :line-coverage 0.9}
                              {:path "b.clj" :line-coverage 0.5})]
                   "backend/a.clj" "backend/b.clj"))))
  (testing "a missing value and an unknown scope give nil"
    (is (= [[nil] [nil] [nil]]
           (scores [(data-def 1 "line-coverage" 1 [] {:path "a.clj"})]
                   "backend/a.clj" "backend/b.clj" "other/a.clj"))))
  (testing "the newer data set wins whatever the input order"
    (let [old (data-def 2 "line-coverage" 1 [] {:path "a.js" :line-coverage 0.1})
          new (data-def 2 "line-coverage" 2 [] {:path "a.js" :line-coverage 0.75})]
      ;; created-at 2 beats 1, so 0.75 scores 75.0 in either order.
      (is (= [[75.0]] (scores [old new] "frontend/a.js") (scores [new old] "frontend/a.js"))))))

(deftest unknown-metric-keeps-its-id-as-name
  (is (= ["Branch Coverage" "my-coverage"]
         (map :name (se/_metrics (->SystemMapExtension [(data-def 1 "branch-coverage" 1 [])
                                                        (data-def 1 "my-coverage" 1 [])]
                                                       repos))))))
