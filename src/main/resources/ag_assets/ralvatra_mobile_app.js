/* Helpers for ads shown from their metadata JSON (third-party, javascript and image templates). */
var RalvatraMobileApp = {
	// base URL of env.delivery or env.assets, as AGUtility builds it
	urlBase: function(env, kind) {
		var hosts = (env && env[kind]) || {};
		if (hosts.file) return 'file://' + hosts.file.hostname;
		var scheme = hosts.https ? 'https' : 'http';
		var host = hosts[scheme];
		return host ? scheme + '://' + host.hostname + (host.path || '') : '';
	},
	url: function(base, path) {
		return base.replace(/\/$/, '') + '/' + String(path).replace(/^\//, '');
	},
	// counts an interaction through the SDK: ralvatra://regevent?url=...
	registerEvent: function(url) {
		window.location.href = 'ralvatra://regevent?url=' + encodeURIComponent(url);
	},
	// fills the page's div with the ad: a tag variable, a script file or an image with its click
	showSpot: function(ad) {
		var app = this;
		var show = function() {
			var div = document.getElementsByTagName('div')[0];
			var files = ad.files || {}, variables = ad.variables || {};
			var assets = app.urlBase(ad.env, 'assets'), delivery = app.urlBase(ad.env, 'delivery');
			if (variables.tag) {
				div.innerHTML = variables.tag;
			} else if (files.script) {
				var script = document.createElement('script');
				script.src = app.url(assets, files.script);
				div.appendChild(script);
			} else if (files.image) {
				var img = document.createElement('img');
				img.src = app.url(assets, files.image);
				img.style.width = '100%';
				if (ad.clicks && ad.clicks.clickTAG) {
					img.onclick = function() { mraid.open(app.url(delivery, ad.clicks.clickTAG)); };
				}
				div.appendChild(img);
			}
		};
		if (document.readyState === 'loading') {
			document.addEventListener('DOMContentLoaded', show);
		} else {
			show();
		}
	}
};
