package com.facebook.react;

import com.facebook.react.shell.MainReactPackage;
import com.hotupdater.HotUpdaterPackage;
import com.zoontek.rnbootsplash.RNBootSplashPackage;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * What React Native's autolinking generates in a Gradle build: React Native's main package, then
 * the native packages of the libraries in package.json.
 */
public class PackageList {
  public PackageList(ReactNativeHost reactNativeHost) {}

  /**
   * Builds a new mutable list on each call, so a caller can add its own packages after these; the
   * main package stays first.
   */
  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>(Arrays.<ReactPackage>asList(
      new MainReactPackage(),
      new RNBootSplashPackage(),
      new HotUpdaterPackage()
    ));
  }
}
