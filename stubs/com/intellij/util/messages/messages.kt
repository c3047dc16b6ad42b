// Stand-in for the IntelliJ Platform (the host), written for this project.
package com.intellij.util.messages

import java.lang.reflect.Proxy

class Topic<L>(name: String, val listenerClass: Class<L>)

class MessageBus {
  private val subscribers = HashMap<Topic<*>, MutableList<Any>>()
  /**
   * Returns the bus itself, unlike the platform, where connect() gives a separate connection that
   * can be disposed to drop its subscriptions.
   */
  fun connect() = this
  fun <L : Any> subscribe(topic: Topic<L>, handler: L) { subscribers.getOrPut(topic) { mutableListOf() } += handler }
  fun <L> syncPublisher(topic: Topic<L>): L = topic.listenerClass.cast(
    Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { _, method, args ->
      subscribers[topic]?.forEach { method.invoke(it, *args.orEmpty()) }
    })
}
