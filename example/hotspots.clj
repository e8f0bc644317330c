;; Does the system map host's part: builds the extension from coverage data of two repos, then
;; prints its id, its metrics and the scores of a few hotspots.
(require '[ixravan.features.code-coverage.system-map-extension :refer [->SystemMapExtension]]
         '[ixravan.extensions.system-map-extension :as se])

(def extension
  (->SystemMapExtension
   [{:delayed-data (delay [{:path "src/core.clj" :line-coverage 0.5}
                           {:path "src/util.clj" :line-coverage 0.9}])
     :repo 1 :metric "line-coverage" :files-changed [] :created-at 1}
    {:delayed-data (delay [{:path "src/core.clj" :line-coverage 0.75}
                           {:path "src/util.clj" :line-coverage 0.95}])
     :repo 1 :metric "line-coverage" :files-changed ["src/util.clj"] :created-at 2}
    {:delayed-data (delay [{:path "lib/api.js" :branch-coverage 0.25}])
     :repo 2 :metric "branch-coverage" :files-changed [] :created-at 1}]
   {"/repos/backend" 1 "/repos/frontend" 2}))

(println "id:" (se/_id extension))
(doseq [metric (se/_metrics extension)] (println "metric:" metric))
(doseq [score (se/_score-hotspots extension [{:module "backend/src/core.clj"}
                                             {:module "backend/src/util.clj"}
                                             {:module "frontend/lib/api.js"}])]
  (println "hotspot:" score))
