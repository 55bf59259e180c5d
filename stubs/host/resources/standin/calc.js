/* Script of the web API stand-in's calculator pages. */
function v(id) { return parseFloat(document.getElementById(id).value); }
function show(id, x) { document.getElementById(id).innerHTML = isFinite(x) ? x.toFixed(1) : '?'; }
function doSearch(text) { if (window.find) window.find(text); }
