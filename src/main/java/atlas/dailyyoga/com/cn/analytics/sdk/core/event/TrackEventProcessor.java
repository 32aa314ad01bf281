/*
 * Processor for tracked events that passes each input to the shared processing inherited from
 * EventProcessor.
 */
package atlas.dailyyoga.com.cn.analytics.sdk.core.event;

import atlas.dailyyoga.com.cn.analytics.sdk.core.ContextManager;

public class TrackEventProcessor extends EventProcessor {
    public TrackEventProcessor(ContextManager contextManager) {
        super(contextManager);
    }

    @Override
    public void trackEvent(InputData inputData) {
        process(inputData);
    }
}
