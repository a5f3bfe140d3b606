/*
 * Exposes MobileAgent under another package and name without adding or changing anything.
 */
package com.zentezo.fusion.youshu;

import com.chinaMobile.datau.fusion.MobileAgent;

public class UMCAgent extends MobileAgent {
}
