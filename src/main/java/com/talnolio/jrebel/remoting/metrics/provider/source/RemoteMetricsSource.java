/*
 * Contract for a source that supplies its metrics as a JSON object.
 */
package com.talnolio.jrebel.remoting.metrics.provider.source;

import org.json.simple.JSONObject;

public interface RemoteMetricsSource {

  JSONObject getSourceJson();

}
