/*
 * Picks forwarded ports out of a list by direction and by port number, and returns a new list
 * without changing the input. Ports whose configuration is global or per-client direct form the
 * direct set. Ports whose configuration is per-client reversed form the reversed set. The
 * number-based methods first narrow to one of these sets and then match either `targetPortNumber`
 * or `counterpartPortNumber`. The backend and frontend helpers join two such results.
 */
package com.jetbrains.rdserver.portForwarding.internal

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isGlobalForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientDirectForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort

object ForwardedPortsFilter {
    private val logger = Logger.getInstance(ForwardedPortsFilter::class.java)

    /**
     * The `when` covers both `PortDirectionType` values with no else branch, so a new enum value
     * would fail to compile until it is handled here. If nothing matches, the result is an empty
     * list.
     */
    fun List<ForwardedPort>.filterPortsByDirection(direction: PortDirectionType): List<ForwardedPort> {
        return when (direction) {
            PortDirectionType.DIRECT -> filterDirectForwardedPorts()
            PortDirectionType.REVERSED -> filterReverseForwardedPorts()
        }
    }

    /**
     * Global ports are counted as direct, so they appear in direct results next to per-client
     * direct ones.
     */
    fun List<ForwardedPort>.filterDirectForwardedPorts(): List<ForwardedPort> {
        return filter { it.configuration.isGlobalForwardedPort() || it.configuration.isPerClientDirectForwardedPort() }
    }

    fun List<ForwardedPort>.filterReverseForwardedPorts(): List<ForwardedPort> {
        return filter { it.configuration.isPerClientReversedForwardedPort() }
    }

    /**
     * The choice of direction decides which configuration set is searched before ports are matched
     * on `targetPortNumber`.
     */
    fun filterForwardedPortsByTargetPortNumber(ports: List<ForwardedPort>, portDirectionType: PortDirectionType,
                                               targetPortNumber: Int): List<ForwardedPort> {
        return when (portDirectionType) {
            PortDirectionType.DIRECT -> ports.filterDirectPortsByTargetPortNumber(targetPortNumber)
            PortDirectionType.REVERSED -> ports.filterReversePortsByTargetPortNumber(targetPortNumber)
        }
    }

    fun filterForwardedPortsByCounterpartPortNumber(ports: List<ForwardedPort>, portDirectionType: PortDirectionType,
                                                    counterpartPortNumber: Int): List<ForwardedPort> {
        return when (portDirectionType) {
            PortDirectionType.DIRECT -> ports.filterDirectPortsByCounterpartPortNumber(counterpartPortNumber)
            PortDirectionType.REVERSED -> ports.filterReversePortsByCounterpartPortNumber(counterpartPortNumber)
        }
    }

    /**
     * For one port number, this takes direct ports matched on target and reversed ports matched on
     * counterpart. For example, with 8080 it returns direct ports targeting 8080, followed by
     * reversed ports whose counterpart is 8080.
     */
    fun filterBackendForwardedPorts(ports: List<ForwardedPort>, portNumber: Int): List<ForwardedPort> {
        return ports.filterDirectPortsByTargetPortNumber(portNumber) +
                ports.filterReversePortsByCounterpartPortNumber(portNumber)
    }

    /**
     * This mirrors `filterBackendForwardedPorts` with the two number fields swapped. Direct
     * matches come first, then reversed matches.
     */
    fun filterFrontendForwardedPorts(ports: List<ForwardedPort>, portNumber: Int): List<ForwardedPort> {
        return ports.filterDirectPortsByCounterpartPortNumber(portNumber) +
                ports.filterReversePortsByTargetPortNumber(portNumber)
    }

    /**
     * Both filters only narrow the list, so their order does not change the result. Putting the
     * configuration check first keeps it the same as in `filterDirectForwardedPorts`.
     */
    private fun List<ForwardedPort>.filterDirectPortsByTargetPortNumber(targetPortNumber: Int): List<ForwardedPort> {
        return filter { it.configuration.isGlobalForwardedPort() || it.configuration.isPerClientDirectForwardedPort() }
            .filter { it.targetPortNumber == targetPortNumber }
    }

    private fun List<ForwardedPort>.filterDirectPortsByCounterpartPortNumber(counterpartPortNumber: Int): List<ForwardedPort> {
        return filter { it.configuration.isGlobalForwardedPort() || it.configuration.isPerClientDirectForwardedPort() }
            .filter { it.counterpartPortNumber == counterpartPortNumber }
    }

    private fun List<ForwardedPort>.filterReversePortsByTargetPortNumber(targetPortNumber: Int): List<ForwardedPort> {
        return filter { it.configuration.isPerClientReversedForwardedPort() }
            .filter { it.targetPortNumber == targetPortNumber }
    }

    private fun List<ForwardedPort>.filterReversePortsByCounterpartPortNumber(counterpartPortNumber: Int): List<ForwardedPort> {
        return filter { it.configuration.isPerClientReversedForwardedPort() }
            .filter { it.counterpartPortNumber == counterpartPortNumber }
    }
}
