/*
 * Runs the nested test classes through the JUnit Jupiter engine with EngineTestKit and checks the
 * order in which configuration hooks fire. Each Recording subclass appends its name and hook to
 * the shared companion list calls, so tests that read it clear it first. The expected sequences
 * require three things: a configuration starts once across the classes that share it, afterStart
 * runs per test instance, and stops come in reverse start order. A start that throws must still be
 * followed by stopAll.
 */
package dev.bothin.testcontainers

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.extension.ExtendWith
import org.junit.platform.engine.TestExecutionResult
import org.junit.platform.engine.discovery.DiscoverySelectors.selectClass
import org.junit.platform.testkit.engine.EngineTestKit

class TestContainerLifecycleExtensionTest {

    @Test
    fun `starts each configuration once, reruns afterStart per test instance and stops at the end`() {
        calls.clear()
        // SubOfA inherits A's annotation from BaseOfA, so its single test adds the third
        // A.afterStart; B starts after all A classes and is stopped before A.
        execute(WithA::class.java, SubOfA::class.java, WithB::class.java)
        assertEquals(
            listOf("A.startAll", "A.afterStart", "A.afterStart", "A.afterStart", "B.startAll", "B.afterStart",
                "B.stopAll", "A.stopAll"),
            calls
        )
    }

    @Test
    fun `fails a test class without a configuration`() {
        // single() also asserts that exactly one test event failed, the one test in Unconfigured.
        val result = execute(Unconfigured::class.java).testEvents().failed().list().single()
            .getRequiredPayload(TestExecutionResult::class.java)
        assertInstanceOf(IllegalStateException::class.java, result.throwable.get())
    }

    @Test
    fun `stops a configuration whose start failed`() {
        calls.clear()
        execute(WithFailing::class.java)
        // F.startAll records its name before throwing, so the list shows the attempt followed by
        // the cleanup call.
        assertEquals(listOf("F.startAll", "F.stopAll"), calls)
    }

    /**
     * All given classes go into one engine run, so a single call list covers them in selection
     * order.
     */
    private fun execute(vararg classes: Class<*>) =
        EngineTestKit.engine("junit-jupiter").selectors(*classes.map { selectClass(it) }.toTypedArray()).execute()

    open class Recording(private val name: String) : TestContainerConfiguration {
        override fun startAll() { calls += "$name.startAll" }
        override fun afterStart() { calls += "$name.afterStart" }
        override fun stopAll() { calls += "$name.stopAll" }
    }

    class A : Recording("A")
    class B : Recording("B")
    class F : Recording("F") {
        override fun startAll() { super.startAll(); error("start failed") }
    }

    @TestContainerConfigurationClass(A::class)
    class WithA {
        @Test fun first() {}
        @Test fun second() {}
    }

    @TestContainerConfigurationClass(A::class)
    open class BaseOfA

    class SubOfA : BaseOfA() {
        @Test fun third() {}
    }

    @TestContainerConfigurationClass(B::class)
    class WithB {
        @Test fun first() {}
    }

    @TestContainerConfigurationClass(F::class)
    class WithFailing {
        @Test fun first() {}
    }

    @ExtendWith(TestContainerLifecycleExtension::class)
    class Unconfigured {
        @Test fun first() {}
    }

    companion object {
        /**
         * Lives in the companion so every Recording instance writes to the same list the
         * assertions read.
         */
        val calls = mutableListOf<String>()
    }
}
