/*
 * Contract a service implementation exposes: two enqueue forms, access to its handle and runnable
 * queue, parameter replacement and stopping.
 */
package app.core;

import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

interface ServiceCallbacks {

    /**
     * Holder for a ServiceImpl. The public no-argument constructor leaves service null.
     */
    public static final class Ref {
        ServiceImpl service;

        public Ref() {
        }

        Ref(ServiceImpl holder) {
            this.service = holder;
        }
    }

    void enqueue(Ref ref);

    void enqueue(ServiceImpl.Holder holder);

    ServiceHandle getHandle();

    LinkedBlockingQueue<Runnable> getQueue();

    void setParams(HashMap hashMap);

    void stop();
}
