/* MRAID 2 "mraid" object; the container is the RalvatraMraidBridge object that MraidView adds. */
(function() {
	var bridge = window.RalvatraMraidBridge;
	var state = 'loading';
	var viewable = false;
	var listeners = {};
	var expandProperties = {width: -1, height: -1, useCustomClose: false, isModal: true};
	var resizeProperties = {width: 0, height: 0, offsetX: 0, offsetY: 0, customClosePosition: 'top-right', allowOffscreen: true};

	function fire(event, args) {
		var list = (listeners[event] || []).slice();
		for (var i = 0; i < list.length; i++) {
			list[i].apply(null, args || []);
		}
	}

	function container(name) {
		if (!bridge) fire('error', ['no container', name]);
		return bridge;
	}

	window.mraid = {
		getVersion: function() { return '2.0'; },
		getState: function() { return state; },
		getPlacementType: function() { return 'inline'; },
		isViewable: function() { return viewable; },
		supports: function(feature) { return feature === 'storePicture'; },
		addEventListener: function(event, listener) {
			(listeners[event] = listeners[event] || []).push(listener);
		},
		removeEventListener: function(event, listener) {
			var list = listeners[event] || [];
			for (var i = list.length - 1; i >= 0; i--) {
				if (!listener || list[i] === listener) list.splice(i, 1);
			}
		},
		getExpandProperties: function() { return expandProperties; },
		setExpandProperties: function(p) { for (var k in p) expandProperties[k] = p[k]; },
		getResizeProperties: function() { return resizeProperties; },
		setResizeProperties: function(p) { for (var k in p) resizeProperties[k] = p[k]; },
		useCustomClose: function(b) { expandProperties.useCustomClose = b; },
		close: function() { if (container('close')) bridge.close(); },
		expand: function(url) { if (container('expand')) bridge.expand(url || ''); },
		resize: function() {
			if (resizeProperties.width <= 0 || resizeProperties.height <= 0) {
				fire('error', ['resize properties not set', 'resize']);
				return;
			}
			if (container('resize')) bridge.resize(resizeProperties.width, resizeProperties.height);
		},
		open: function(url) { if (container('open')) bridge.open(url); },
		storePicture: function(url) { if (container('storePicture')) bridge.storePicture(url); },

		// called by the container
		_setState: function(s) {
			state = s;
			fire('stateChange', [s]);
		},
		_setViewable: function(v) {
			if (viewable !== v) {
				viewable = v;
				fire('viewableChange', [v]);
			}
		},
		_fireReady: function() {
			state = 'default';
			fire('ready');
		},
		_storePictureDone: function(success) {
			if (!success) fire('error', ['picture not stored', 'storePicture']);
		}
	};
})();
