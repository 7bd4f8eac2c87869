package dev.bothin.testcontainers

import kotlin.reflect.full.primaryConstructor
import org.junit.jupiter.api.extension.ExtensionContext
import org.junit.jupiter.api.extension.TestInstancePostProcessor

private const val CLOSE_KEY_PREFIX = "dev.bothin.testcontainers.lifecycle.close"

/**
 * JUnit 5 extension class to manage the test container lifecycle. The entire
 * process is managed within the set of containers added via the
 * [TestContainerConfigurationClass] constraint, so no additional junit
 * annotations are required on the testclasses.
 *
 * The way this works is that the extension is run in the test instance
 * post-processing step of the test execution. The configuration class is
 * instantiated where the run sequence executes [TestContainerConfiguration.startAll]
 * followed by [TestContainerConfiguration.afterStart]. These actions occur once
 * only at the start of the execution for the entire suite, and thereafter
 * only [TestContainerConfiguration.afterStart] is executed for any tests or classes
 * annotated with the container constraint.
 *
 * To enable a closeable resource on root context to auto-close the container(s), a
 * resource is added to the global store with a specific key and value that will
 * be automatically called at the end of the test run and trigger a call to
 * [TestContainerConfiguration.stopAll].
 *
 */
class TestContainerLifecycleExtension : TestInstancePostProcessor, ExtensionContext.Store.CloseableResource {

    private val instances = mutableMapOf<String, TestContainerConfiguration>()

    override fun postProcessTestInstance(testInstance: Any, context: ExtensionContext) {

        val globalStore = context.root.getStore(ExtensionContext.Namespace.GLOBAL)
        val testClass = context.testClass.get()
        // Only the direct superclass is checked; with no annotation on either, checkNotNull throws
        // IllegalStateException.
        val annotation = testClass.getAnnotation(TestContainerConfigurationClass::class.java)
            ?: testClass.superclass.getAnnotation(TestContainerConfigurationClass::class.java)
        val clazz = checkNotNull(annotation?.value)
        val clazzName = checkNotNull(clazz.qualifiedName)

        // One key per configuration class, e.g.
        // "dev.bothin.testcontainers.lifecycle.close.com.example.DbConfig".
        val closeKey = "${CLOSE_KEY_PREFIX}.${clazzName}"
        // The root store is shared by the whole run, so only the first test class using a
        // configuration starts its containers; later ones only rerun afterStart.
        if (globalStore.get(closeKey) == null) {
            // Putting this CloseableResource in the root store makes JUnit call close when the run
            // ends.
            globalStore.put(closeKey, this)

            // call() passes no arguments, so a primary constructor must be parameterless.
            val configuration = clazz.primaryConstructor?.call() ?: clazz.java.getDeclaredConstructor().newInstance()
            instances[clazzName] = configuration
            configuration.apply {
                startAll()
                afterStart()
            }

        } else {
            globalStore.get(closeKey, TestContainerLifecycleExtension::class.java).instances[clazzName]?.afterStart()
        }
    }

    override fun close() {
        instances.values.forEach(TestContainerConfiguration::stopAll)
    }

}
