package dev.bothin.testcontainers

import kotlin.reflect.KClass

/**
 * Annotation for setting the test container configuration class.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class TestContainerConfigurationClass(val value: KClass<out TestContainerConfiguration>)
