var levels = 0, level = document.getElementById('level'), counter = document.getElementById('status');
var legal = document.getElementById('legal'), privacy = document.getElementById('privacy');
window.onJumixAdBreakDone = function () { level.disabled = false; };
window.setJumixPrivacyRequired = function (required) { privacy.hidden = !required; };
window.legalWebsiteFailed = function () { legal.textContent = 'The page could not be opened.'; };
level.onclick = function () {
  levels++;
  counter.textContent = 'Levels completed: ' + levels;
  AndroidGameAudio.play(780);
  level.disabled = true;
  JumixAds.nextLevel(levels, levels);
};
privacy.onclick = function () { JumixAds.privacyChoices(); };
document.querySelectorAll('[data-page]').forEach(function (button) {
  button.onclick = function () {
    legal.textContent = EkoLegalPages.open(button.dataset.page) ? '' : 'No connection: the page could not be opened.';
  };
});
