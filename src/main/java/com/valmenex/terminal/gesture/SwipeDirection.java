package com.valmenex.terminal.gesture;

enum SwipeDirection {
	RightToLeft,
	LeftToRight,
	TopToBottom,
	BottomToTop
};
