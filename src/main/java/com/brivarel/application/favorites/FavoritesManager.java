package com.brivarel.application.favorites;

/** The favourites of the shop's pages; start-up makes the one instance. */
public class FavoritesManager {
	private static FavoritesManager instance;

	private FavoritesManager() {
	}

	public static synchronized void init() {
		if (instance == null)
			instance = new FavoritesManager();
	}
}
