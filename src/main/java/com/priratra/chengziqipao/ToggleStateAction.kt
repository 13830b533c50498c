/*
 * Runs one of three state actions picked by kind, all working on the same three MutableStates.
 * Kind 0 handles a back press: it picks the route to return to and returns true or false for
 * whether the press was consumed. Kind 1 writes false into all three states, and any other kind
 * writes null into them. Only kind 0 returns a Boolean; the others return Unit.
 */
package com.priratra.chengziqipao

import androidx.compose.runtime.MutableState

/**
 * Shared state action; kind 0 handles back navigation and returns whether it was consumed,
 * kind 1 clears three flags and the other kinds reset three states to null.
 */
internal class ToggleStateAction(
    private val state: MutableState<Any?>,
    private val altState: MutableState<Any?>,
    private val fallbackState: MutableState<Any?>,
    private val kind: Int
) : () -> Any {
    override fun invoke(): Any {
        when (kind) {
            0 -> {
                // For kind 0, state must hold an AppRoute; any other value makes this cast throw.
                val cur = state.value as AppRoute
                return when {
                    cur is CategoryRoute || cur is BookDetailRoute || cur is RankingRoute || cur is AuthorRoute ||
                        cur == SearchRoute || cur is HistoryRoute || cur is ReaderRoute || cur is WebRoute ||
                        cur is ListenRoute || cur == SettingsRoute -> {
                        val route = state.value as AppRoute
                        if (route == SearchRoute) {
                            // Leaving search returns to the route kept in altState, or to home if
                            // that route is also search.
                            state.value = if ((altState.value as AppRoute) != SearchRoute) altState.value as AppRoute else HomeRoute
                        } else if (route is ReaderRoute) {
                            // Reader and listen routes return to the route saved in fallbackState.
                            state.value = fallbackState.value as AppRoute
                        } else if (route is ListenRoute) {
                            state.value = fallbackState.value as AppRoute
                        } else {
                            state.value = HomeRoute
                        }
                        true
                    }

                    // On the player route the press is consumed and the route stays the same.
                    cur == PlayerRoute -> true
                    // On home and shelf it returns false, which leaves the press unconsumed.
                    cur == HomeRoute || cur == ShelfRoute -> false
                    else -> throw NoWhenBranchMatchedException()
                }
            }

            1 -> {
                state.value = false
                altState.value = false
                fallbackState.value = false
            }

            else -> {
                state.value = null
                altState.value = null
                fallbackState.value = null
            }
        }
        return Unit
    }
}
