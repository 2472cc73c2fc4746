package com.valmenex.terminal.gesture;

enum ZoomMode {
	NONE,
	ZOOM
};
