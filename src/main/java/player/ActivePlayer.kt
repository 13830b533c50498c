/*
 * One global, mutable PlayerHolder reference, null until something sets it.
 */
package player

import com.priratra.chengziqipao.PlayerHolder

// The app's player holder, published for parts that have no other way to it.
object ActivePlayer {
    var holder: PlayerHolder? = null
}
