;; Stand-in for taoensso.timbre, which is not served here: only debugf, handed on to
;; clojure.tools.logging. Returns nil, as the caller relies on.
(ns taoensso.timbre
  (:require [clojure.tools.logging :as log]))

(defmacro debugf [fmt & args]
  `(do (log/debugf ~fmt ~@args) nil))
