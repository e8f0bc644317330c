;; Adds code-coverage scores to system-map hotspots. On construction, every coverage data set is
;; merged into one nested map keyed by repo, file path and metric, and scope prefixes are mapped to
;; repo ids. Each hotspot's scoped module name is then split into scope and path, its repo is
;; found, and one score per metric is read from that map.
(ns ixravan.features.code-coverage.system-map-extension
  (:require [ixravan.extensions.system-map-extension :refer [SystemMapExtension] :as _se]
            [evolutionary-metrics.mining.file-patterns :as file-patterns]
            [medley.core :as m]
            [taoensso.timbre :as log]))

(defn- make-scope->repo-id-lookup
  "Creates a lookup for repo-path and repo-id by hotspot 'scope'"
  [repo-path->repo-id]
  ;; The scope-to-repo-path lookup is re-valued through repo-path->repo-id, so each scope maps to a
  ;; repo id.
  (m/map-vals repo-path->repo-id (file-patterns/make-scope->repo-lookup (keys repo-path->repo-id))))

(defn- score-hotspot [coverage-lookup scope->repo-id metrics {:keys [module] :as _hotspot}]
  (let [[scope file-path] (file-patterns/de-scope module)
        repo-id (scope->repo-id scope)
        scores (map (fn [metric]
                      ;; Stored values are fractions, so 0.75 becomes 75.0; a missing value stays
                      ;; nil.
                      (let [value (get-in coverage-lookup [repo-id file-path metric])]
                        (if (nil? value) nil (* value 100))))
                    metrics)]
    {:module module :scores scores}))

(defn- score-hotspots [coverage-lookup scope->repo-id metrics hotspots]
  (map
   (partial score-hotspot coverage-lookup scope->repo-id metrics)
   hotspots))

(def metric-id->name
  {:line-coverage "Line Coverage"
   :branch-coverage "Branch Coverage"
   :condition-coverage "Condition Coverage"
   :condition-decision-coverage "Condition/Decision Coverage"
   :decision-coverage "Decision Coverage"
   :method-coverage "Method Coverage"
   :sequence-point-coverage "Sequence Point Coverage"
   :statement-coverage "Statement Coverage"})

(defn- coverage-metric [metric]
  {:id metric
   :name (or (metric-id->name (keyword metric)) metric)
   :type "float"
   :unit "%"
   :min-value 0
   :max-value 100
   :is-positive true})

(defn- make-coverage-lookup
  "Creates a coverage lookup [repo path metric]->value,
   based on coverage-data-defs sorted by creation date"
  [coverage-data-defs]
  ;; Sorting by :created-at ascending lets newer data sets overwrite older values at the same repo,
  ;; path and metric.
  (reduce
   ; add single coverage-data-def to lookup
   (fn [acc {:keys [delayed-data repo metric files-changed]}]
     (let [metric-kw (keyword metric)
           file-changed? (set files-changed)]
       (reduce
        ; add single file data to lookup
        (fn [acc {:keys [path] :as file-data}]
          (assoc-in acc [repo path metric-kw]
                    (if-not (file-changed? path)
                      (let [value (get file-data metric-kw)]
                        (if (nil? value) nil (float value)))
                      ;; debugf returns nil, so changed files get a nil value.
                      (log/debugf "Coverage data for '%s' is invalid (file has changed)" path))))
        acc @delayed-data)))
   {} (sort-by :created-at coverage-data-defs)))

(defn- metric-ids [coverage-data-defs]
  ;; The order of first appearance is kept; score order matches _metrics because both use this
  ;; sequence.
  (->> coverage-data-defs (map :metric) distinct))

(defn ->SystemMapExtension [coverage-data-defs repo-path->repo-id]
  (let [metrics (metric-ids coverage-data-defs)
        coverage-lookup (make-coverage-lookup coverage-data-defs)
        scope->repo-id (make-scope->repo-id-lookup repo-path->repo-id)]
    (reify SystemMapExtension
      (_score-hotspots [_ hotspots]
        (score-hotspots coverage-lookup scope->repo-id (map keyword metrics) hotspots))
      (_metrics [_]
        (map coverage-metric metrics))
      (_id [_] "code-coverage"))))
