package com.brivarel.application.service;

import android.content.Context;

// TODO(issue 10) placeholder so the tree compiles
public class ServiceManager {
	public static ServiceManager getInstance(Context context) {
		return null;
	}
}
