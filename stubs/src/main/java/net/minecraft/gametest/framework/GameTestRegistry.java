// Stand-in for Minecraft 1.21.1's GameTestRegistry (with NeoForge's namespace and template-prefix rules): the
// registered test functions and the functions run before and after each batch. register(Method, namespaces)
// takes a holder class's @GameTest, @GameTestGenerator, @BeforeBatch and @AfterBatch methods. A test's name is
// "<class>.<method>" lower-cased, or the method name alone under @PrefixGameTestTemplate(false); its template
// is "<namespace>:<template>", with the "<class>." prefix unless the prefix is turned off.
package net.minecraft.gametest.framework;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

public class GameTestRegistry {
    private static final List<TestFunction> TEST_FUNCTIONS = new ArrayList<>();
    private static final Map<String, Consumer<ServerLevel>> BEFORE_BATCH_FUNCTIONS = new HashMap<>();
    private static final Map<String, Consumer<ServerLevel>> AFTER_BATCH_FUNCTIONS = new HashMap<>();

    /** Registers one method of a holder class; namespaces empty means every namespace. */
    public static void register(Method method, Set<String> enabledNamespaces) {
        Class<?> owner = method.getDeclaringClass();
        GameTestHolder holder = owner.getAnnotation(GameTestHolder.class);
        String namespace = holder != null ? holder.value() : "minecraft";
        if (!enabledNamespaces.isEmpty() && !enabledNamespaces.contains(namespace)) return;
        GameTest test = method.getAnnotation(GameTest.class);
        if (test != null) TEST_FUNCTIONS.add(turnMethodIntoTestFunction(method, test, namespace));
        if (method.isAnnotationPresent(GameTestGenerator.class)) {
            for (Object f : (Collection<?>) invoke(method, null)) TEST_FUNCTIONS.add((TestFunction) f);
        }
        BeforeBatch before = method.getAnnotation(BeforeBatch.class);
        if (before != null) BEFORE_BATCH_FUNCTIONS.put(before.batch(), level -> invoke(method, level));
        AfterBatch after = method.getAnnotation(AfterBatch.class);
        if (after != null) AFTER_BATCH_FUNCTIONS.put(after.batch(), level -> invoke(method, level));
    }

    private static TestFunction turnMethodIntoTestFunction(Method method, GameTest test, String namespace) {
        PrefixGameTestTemplate prefix = method.getAnnotation(PrefixGameTestTemplate.class);
        if (prefix == null) prefix = method.getDeclaringClass().getAnnotation(PrefixGameTestTemplate.class);
        boolean prefixed = prefix == null || prefix.value();
        String className = method.getDeclaringClass().getSimpleName().toLowerCase(Locale.ROOT);
        String methodName = method.getName().toLowerCase(Locale.ROOT);
        String name = prefixed ? className + "." + methodName : methodName;
        String template = test.template().isEmpty() ? methodName : test.template();
        if (prefixed) template = className + "." + template;
        if (!template.contains(":")) template = namespace + ":" + template;
        return new TestFunction(test.batch(), name, template, Rotation.values()[test.rotationSteps() & 3],
                test.timeoutTicks(), test.setupTicks(), test.required(), test.manualOnly(), test.attempts(),
                test.requiredSuccesses(), test.skyAccess(), helper -> invoke(method, helper));
    }

    /** Calls a static method (or one on a new instance), passing on what it throws unwrapped. */
    private static Object invoke(Method method, Object arg) {
        try {
            method.setAccessible(true);
            Object target = Modifier.isStatic(method.getModifiers()) ? null
                    : method.getDeclaringClass().getDeclaredConstructor().newInstance();
            return method.getParameterCount() == 0 ? method.invoke(target) : method.invoke(target, arg);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException r) throw r;
            if (cause instanceof Error err) throw err;
            throw new RuntimeException(cause);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public static Collection<TestFunction> getAllTestFunctions() {
        return TEST_FUNCTIONS;
    }

    public static Consumer<ServerLevel> getBeforeBatchFunction(String batchName) {
        return BEFORE_BATCH_FUNCTIONS.getOrDefault(batchName, level -> {});
    }

    public static Consumer<ServerLevel> getAfterBatchFunction(String batchName) {
        return AFTER_BATCH_FUNCTIONS.getOrDefault(batchName, level -> {});
    }
}
