;; Stand-in for the maker's evolutionary-metrics library, which cannot be had: only the two
;; functions the extension calls.
(ns evolutionary-metrics.mining.file-patterns
  (:require [clojure.string :as string]))

(defn make-scope->repo-lookup
  "Maps each repo's scope, the last segment of its path, to that path."
  [repo-paths]
  (into {} (map (fn [path] [(last (string/split path #"/")) path])) repo-paths))

(defn de-scope
  "Splits a scoped module name \"scope/path/in/repo\" into [scope \"path/in/repo\"]."
  [module]
  (string/split module #"/" 2))
