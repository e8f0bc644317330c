;; The protocol a system map extension implements: scores for hotspots, the metrics it scores and
;; its id.
(ns ixravan.extensions.system-map-extension)

(defprotocol SystemMapExtension
  (_score-hotspots [this hotspots])
  (_metrics [this])
  (_id [this]))
