// Stand-in for the uni-app host SDK (not served by any registry): the type of a component's parent
// container; the components here take no part of it.
package io.dcloud.feature.uniapp.ui.component;

public abstract class AbsVContainer {
}
