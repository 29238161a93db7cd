// Stand-in for Flutter's platform views controller: the engine only holds it.
package io.flutter.plugin.platform;

public class PlatformViewsController {
}
