/*
 * The image viewer's pager.
 */
package com.zoho.livechat.android.ui

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager.widget.ViewPager

/**
 * A plain ViewPager; the overloaded constructors let layout XML inflate it with or without
 * attributes.
 */
class ImagePager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs)
