// Stand-in for the IntelliJ Platform (the host), written for this project.
package com.intellij.util.containers

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap

/**
 * Entries are held strongly here, unlike the platform's soft-referenced map.
 */
object CollectionFactory { fun <K : Any, V : Any> createConcurrentSoftMap(): ConcurrentMap<K, V> = ConcurrentHashMap() }
