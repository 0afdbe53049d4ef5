package android.app.wallpaper;

/**
 * Robolectric 4.18.1's ShadowWallpaperManager names this Android 16 class in its methods; the
 * Android 15 framework it runs here lacks it, and without it WallpaperManager cannot load.
 */
public final class WallpaperDescription {
}
