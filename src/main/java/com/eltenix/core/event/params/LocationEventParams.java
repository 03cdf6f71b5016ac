/*
 * Extends progression parameters with difficulty, source and duration, and writes them into the
 * "params" object that the parent's toJson builds. merge combines two instances field by field,
 * and the incoming value wins unless it is unset.
 */
package com.eltenix.core.event.params;

import org.json.JSONObject;

import com.eltenix.core.utils.encoding.StringEncoder;

public class LocationEventParams extends ProgressionEventParams {
	private static final long serialVersionUID = 1L;
	
	private int difficulty;
	private String source;
	private long duration;

	@Override
	public JSONObject toJson() {
		JSONObject json = super.toJson();
		
		JSONObject jParams = json.optJSONObject("params");
		try {
			jParams.put("difficulty", difficulty);
			jParams.put("duration", duration);
			if (source != null) {
				// The source is URL-encoded as UTF-8 before it is stored, as the parent does for
				// resource names.
				jParams.put("source", StringEncoder.urlEncode(source, "UTF-8"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return json;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	@Override
	public void merge(ProgressionEventParams other) {
		super.merge(other);
		// other must be a LocationEventParams or this cast fails after the maps were already merged.
		LocationEventParams params = (LocationEventParams) other;
		if (params != null) {
			// The incoming value wins when it is non-zero or when ours is zero. For example, ours
			// 3 with theirs 0 keeps 3, and theirs 5 gives 5.
			difficulty = (difficulty == 0 || params.difficulty != 0) ? params.difficulty : difficulty;
			source = (source == null || params.source != null) ? params.source : source;
			duration = (duration == 0 || params.duration != 0) ? params.duration : duration;
			// The merged result equals success OR params.success: ours true with theirs false
			// keeps true, and ours false takes theirs.
			success = (!success || params.success) ? params.success : success;
		}
	}

	public void setSource(String source) {
		this.source = source;
	}

	@Override
	public String toString() {
		return "LocationEventParams{" +
				"difficulty=" + difficulty +
				", source='" + source + '\'' +
				", duration=" + duration +
				", isSuccess=" + success +
				", resources=" + super.toString() +
				'}';
	}
}
