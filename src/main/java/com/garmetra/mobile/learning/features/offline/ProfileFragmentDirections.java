/*
 * Builds a navigation action that carries no arguments, from the action_go_details resource id.
 */
package com.garmetra.mobile.learning.features.offline;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.garmetra.mobile.learning.R;

public class ProfileFragmentDirections {
  private ProfileFragmentDirections() {
  }

  /**
   * Each call returns a new directions object, so callers never share one instance.
   */
  public static NavDirections actionGoDetails() {
    return new ActionOnlyNavDirections(R.id.action_go_details);
  }
}
