package android.app.wallpaper;

/** Robolectric 4.18.1's ShadowWallpaperManager names this API 36 class; sdk 35 lacks it. */
public final class WallpaperDescription {
}
