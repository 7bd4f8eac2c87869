package dev.bothin.testcontainers

/**
 * Contract for initializing and stopping test containers.
 */
interface TestContainerConfiguration {

    /**
     * Inital setup and start of the container(s).
     */
    fun startAll()

    /**
     * Any tasks to complete after the container(s) have started, such as assigning properties
     * derived from the container(s) that will be set during the startup phase.
     */
    fun afterStart()

    /**
     * Method to stopp all containers.
     */
    fun stopAll()

}
