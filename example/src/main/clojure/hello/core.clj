(ns hello.core)

(defn greet
  "Says hello to name."
  [name]
  (str "Hello, " name "!"))
