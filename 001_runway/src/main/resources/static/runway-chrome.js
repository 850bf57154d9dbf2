/* Runway operator chrome: password show/hide, confirm-before-submit (data-confirm), fields gated on a
   checkbox or a select value (data-show-when="name" or "name=value"), and the restart wait
   (data-restart-to), which polls /actuator/health and moves on once the server is back. */
(function () {
  'use strict';
  function each(sel, fn) { Array.prototype.forEach.call(document.querySelectorAll(sel), fn); }

  function passwords() {
    var label = document.body.getAttribute('data-i18n-pw-toggle') || 'Show / hide password';
    each('input[type=password]', function (input) {
      var wrap = document.createElement('span'), btn = document.createElement('button');
      wrap.className = 'rw-pw';
      btn.type = 'button'; btn.className = 'rw-pw-toggle'; btn.title = label; btn.setAttribute('aria-label', label);
      btn.innerHTML = '<i class="fa-regular fa-eye"></i>';
      btn.addEventListener('click', function () { input.type = input.type === 'password' ? 'text' : 'password'; });
      input.parentNode.insertBefore(wrap, input); wrap.appendChild(input); wrap.appendChild(btn);
    });
  }

  function gates() {
    var gated = document.querySelectorAll('[data-show-when]');
    if (!gated.length) return;
    function shown(el) {
      var rule = el.getAttribute('data-show-when'), scope = el.closest('form') || document, eq = rule.indexOf('=');
      if (eq > 0) {
        var name = rule.slice(0, eq), want = rule.slice(eq + 1),
            c = scope.querySelector('input[name="' + name + '"]:checked') || scope.querySelector('select[name="' + name + '"]');
        return !!c && c.value === want;
      }
      var box = scope.querySelector('input[type=checkbox][name="' + rule + '"]');
      return !box || (box.checked && !box.closest('[hidden]'));
    }
    function sync() { for (var pass = 0; pass < 3; pass++) Array.prototype.forEach.call(gated, function (el) { el.hidden = !shown(el); }); }
    document.addEventListener('change', sync);
    sync();
  }

  function restart() {
    var el = document.querySelector('[data-restart-to]');
    if (!el) return;
    var to = el.getAttribute('data-restart-to'), start = Date.now(), down = false;
    function give() { var n = document.getElementById('rs-note'); if (n) n.hidden = false; }
    function tick() {
      if (Date.now() - start > 120000) { give(); return; }
      fetch('/actuator/health', { cache: 'no-store' }).then(function (r) {
        if (r && r.ok) { if (down) { location.replace(to); return; } } else { down = true; }
        setTimeout(tick, 1500);
      }).catch(function () { down = true; setTimeout(tick, 1500); });
    }
    setTimeout(tick, 1500);
  }

  document.addEventListener('submit', function (e) {
    var b = e.submitter, msg = (b && b.getAttribute('data-confirm')) || (e.target.getAttribute && e.target.getAttribute('data-confirm'));
    if (msg && !window.confirm(msg)) e.preventDefault();
  }, true);

  function start() { passwords(); gates(); restart(); }
  if (document.readyState === 'loading') document.addEventListener('DOMContentLoaded', start); else start();
})();
