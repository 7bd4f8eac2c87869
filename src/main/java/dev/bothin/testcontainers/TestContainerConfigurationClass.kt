package dev.bothin.testcontainers

import kotlin.reflect.KClass
import org.junit.jupiter.api.extension.ExtendWith

/**
 * Annotation for setting the test container configuration class.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
@ExtendWith(TestContainerLifecycleExtension::class)
annotation class TestContainerConfigurationClass(val value: KClass<out TestContainerConfiguration>)
