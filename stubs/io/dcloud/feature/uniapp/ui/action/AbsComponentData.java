// Stand-in for the uni-app host SDK (not served by any registry): the type of the data the page
// gives a component; the components here read none of it.
package io.dcloud.feature.uniapp.ui.action;

public abstract class AbsComponentData {
}
