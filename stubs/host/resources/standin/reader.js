/* Script of the web API stand-in's document pages: the functions the app calls in a page, and the
   page's reports to the app through window.interface. Blocks are the elements of class "blk",
   whose id "a<n>" is their anchor offset; search hits are the spans "hit<n>". */
function $(w) { return { scrollTop: function (y) { window.scrollTo(0, y); } }; }
function srBlocks() { return document.getElementsByClassName('blk'); }
function srTop() {
  var b = srBlocks();
  for (var i = 0; i < b.length; i++) { if (b[i].getBoundingClientRect().bottom > 0) return b[i]; }
  return b.length ? b[0] : null;
}
function AndroidScrollTo(offset) { var e = document.getElementById('a' + offset); if (e) e.scrollIntoView(); }
function SelectMatch(n) {
  var h = document.getElementsByClassName('hit');
  for (var i = 0; i < h.length; i++) h[i].style.backgroundColor = (i + 1 == n) ? '#FFCC66' : '#FFFF99';
  var e = document.getElementById('hit' + n); if (e) e.scrollIntoView();
}
function AndroidCreateNote() {
  var b = srTop();
  window.interface.CreateNote(b ? b.id.substring(1) : '', b ? b.textContent.substring(0, 80) : '');
}
function AndroidStartTTS() {
  var b = srBlocks(), t = [];
  for (var i = 0; i < b.length; i++) t.push(b[i].id + ':' + b[i].textContent);
  t.push('end:' + String.fromCharCode(4));
  window.interface.NewTTS(t.join(String.fromCharCode(3)));
}
function AndroidMoreTTS(tag) { }
function HighlightParagraphBeingSpoken(id) {
  var b = srBlocks();
  for (var i = 0; i < b.length; i++) b[i].style.backgroundColor = (b[i].id == id) ? '#E8F0FF' : '';
}
function SetViewPort(zoom) { }
function ScrollToPercent(f) { window.scrollTo(0, f * document.body.scrollHeight); }
window.addEventListener('scroll', function () { window.interface.DocumentScrollOffset(String(window.scrollY)); });
document.addEventListener('click', function (e) {
  var r = document.caretRangeFromPoint ? document.caretRangeFromPoint(e.clientX, e.clientY) : null;
  if (!r || r.startContainer.nodeType != 3) return;
  var s = r.startContainer.data, i = r.startOffset, j = i;
  while (i > 0 && /\w/.test(s.charAt(i - 1))) i--;
  while (j < s.length && /\w/.test(s.charAt(j))) j++;
  if (j > i) window.interface.DocumentWordClick(s.substring(i, j));
});
