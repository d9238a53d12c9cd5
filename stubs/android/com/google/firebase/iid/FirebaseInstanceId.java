// Stand-in for Firebase Instance ID, whose real client needs Google Play services and Google's
// servers: the token is made once and kept, and handed on through the real play-services-tasks.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {
	private static final FirebaseInstanceId instance = new FirebaseInstanceId();

	private final InstanceIdResult result = new InstanceIdResult(UUID.randomUUID().toString());

	public static FirebaseInstanceId getInstance() {
		return instance;
	}

	public Task<InstanceIdResult> getInstanceId() {
		return Tasks.forResult(result);
	}
}
