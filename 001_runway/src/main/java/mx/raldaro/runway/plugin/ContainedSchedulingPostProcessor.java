/*
 * Extends Spring's @Scheduled processor so that each scheduled method's runnable is wrapped in a
 * ContainedTask. On its first run the wrapper checks whether a ContributionGuard bean exists and
 * whether the target bean belongs to a plugin. Plugin tasks then run through the guard, which
 * records and logs a thrown RuntimeException or LinkageError instead of letting it escape. Kernel
 * tasks, or any task when no guard exists, run unwrapped.
 */
package mx.raldaro.runway.plugin;

import java.lang.reflect.Method;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.scheduling.annotation.ScheduledAnnotationBeanPostProcessor;

public class ContainedSchedulingPostProcessor extends ScheduledAnnotationBeanPostProcessor {

    private BeanFactory beanFactory;

    @Override
    public void setBeanFactory(BeanFactory beanFactory) {
        // Kept here as well because each ContainedTask needs the factory to look up the guard.
        this.beanFactory = beanFactory;
        super.setBeanFactory(beanFactory);
    }

    @Override
    protected Runnable createRunnable(Object target, Method method, String qualifier) {
        Runnable task = super.createRunnable(target, method, qualifier);
        // The key is the declaring class's simple name plus the method name, such as
        // "Cleanup.purge", and the guard uses it in metrics and log lines.
        return new ContainedTask(task, target,
                method.getDeclaringClass().getSimpleName() + "." + method.getName(),
                beanFactory);
    }

    static final class ContainedTask implements Runnable {
        private final Runnable task;
        private final Object target;
        private final String key;
        private final BeanFactory beanFactory;

        // Either the guard to run through, or KERNEL_TASK; resolved lazily on first run.
        private volatile Object decision;
        private static final Object KERNEL_TASK = new Object();

        ContainedTask(Runnable task, Object target, String key, BeanFactory beanFactory) {
            this.task = task;
            this.target = target;
            this.key = key;
            this.beanFactory = beanFactory;
        }

        @Override
        public void run() {
            // Concurrent first runs may each call decide and store a result; later runs read the
            // cached decision without any lookup.
            Object current = decision;
            if (current == null) {
                current = decide();
                decision = current;
            }
            if (current instanceof ContributionGuard guard) {
                guard.run(target, ContributionGuard.Axis.SCHEDULED, key, task);
            } else {
                task.run();
            }
        }

        private Object decide() {
            ContributionGuard guard = beanFactory == null ? null
                    : beanFactory.getBeanProvider(ContributionGuard.class).getIfAvailable();
            if (guard == null || ContributionGuard.KERNEL.equals(guard.pluginOf(target))) {
                return KERNEL_TASK;
            }
            return guard;
        }

        String key() {
            return key;
        }

        @Override
        public String toString() {
            return task.toString();
        }
    }
}
