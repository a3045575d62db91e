package viewpager

import androidx.viewpager.widget.PagerAdapter

/** Base of the app's pager adapters. */
abstract class BasePagerAdapter : PagerAdapter()
