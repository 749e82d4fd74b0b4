/*
 * The desktop window. It asks /local/status, draws it, and sends each action as a POST to
 * /local/<action>; every POST answers with the fresh status, which is drawn again. Only same-origin
 * requests (the page's CSP), and the X-Belnotia header on every POST and on the log.
 */
'use strict';

let strings = {};
/** The sentence in the window's language; the Spanish source when there is none. */
const t = (s, ...a) => (strings[s] || s).replace(/\{(\d+)\}/g, (m, i) => String(a[+i] ?? ''));
const $ = id => document.getElementById(id);

function el(tag, props, ...kids) {
  const e = document.createElement(tag);
  const { dataset, ...rest } = props || {};
  Object.assign(e, rest);
  Object.assign(e.dataset, dataset || {});
  for (const k of kids) if (k != null) e.append(k);
  return e;
}

function button(label, action, body) {
  return el('button', { type: 'button', textContent: t(label), onclick: () => post(action, body) });
}

function note(text) {
  $('note').textContent = text || '';
  $('note').hidden = !text;
}

async function post(action, body) {
  const r = await fetch('/local/' + action, {
    method: 'POST',
    headers: { 'X-Belnotia': '1', 'Content-Type': 'application/json' },
    body: JSON.stringify(body || {})
  });
  const j = await r.json().catch(() => ({}));
  if (r.ok) { note(''); draw(j); }
  else note(t('No se pudo hacer.') + (j.status ? ' (' + j.status + ')' : ''));
  return r.ok;
}

function when(ms) {
  return ms ? new Date(ms).toLocaleString() : '—';
}

/** The code as the TV shows it: 1 2 3 4. */
const spaced = code => (code || '').split('').join(' ');

function fields(dl, map) {
  dl.replaceChildren();
  for (const [k, v] of Object.entries(map || {})) {
    if (v == null || typeof v === 'object') continue;
    dl.append(el('dt', { textContent: k }), el('dd', { textContent: String(v) }));
  }
}

function draw(s) {
  $('pc').textContent = s.name + ' · ' + t('versión {0}', s.version) + ' · ' + t('puerto {0}', s.port) +
    (s.addresses.length ? ' · ' + s.addresses.join(', ') : '') + (s.mdns ? ' · mDNS' : '');

  $('folders').replaceChildren(...s.folders.map(f => el('li', { dataset: { path: f.path } },
    el('span', { className: 'main' }, f.path, el('br'), el('span', {
      className: 'muted',
      textContent: !f.available ? t('No disponible') : !f.walked ? t('Sin leer todavía') :
        t('{0} películas, {1} series, {2} capítulos', f.films, f.series, f.episodes)
    })),
    s.service ? null : button('Abrir', 'folders/open', { path: f.path }),
    button('Quitar', 'folders/remove', { path: f.path }))));
  $('walk').textContent = s.walk.at ? t('{0} vídeos, leídos el {1}', s.walk.videos, when(s.walk.at)) +
    (s.walk.truncated ? ' · ' + t('la lista está cortada') : '') : '';
  $('data-open').hidden = s.service;

  $('pending-box').hidden = !s.pending.length;
  $('pending').replaceChildren(...s.pending.map(p => el('li', { dataset: { request: p.request } },
    el('span', { className: 'main' }, p.device + (p.model ? ' (' + p.model + ')' : ''), el('br'),
      p.code ? el('span', { className: 'code', textContent: spaced(p.code) })
        : el('span', { className: 'muted', textContent: t('Esperando el código…') })),
    button('Permitir', 'pair/approve', { request: p.request, control: false }),
    button('Permitir y dejar que apague el PC', 'pair/approve', { request: p.request, control: true }),
    button('Rechazar', 'pair/deny', { request: p.request }))));

  $('tvs').replaceChildren(...(s.tvs.length ? s.tvs.map(tv => el('li', { dataset: { id: tv.id } },
    el('span', { className: 'main' }, tv.name + (tv.model ? ' (' + tv.model + ')' : ''), el('br'),
      el('span', { className: 'muted', textContent: t('Visto por última vez: {0}', when(tv.lastSeen)) })),
    el('label', {}, el('input', {
      type: 'checkbox', className: 'control', checked: tv.control,
      onchange: e => post('tvs/control', { id: tv.id, on: e.target.checked })
    }), ' ' + t('Puede apagar el PC')),
    button('Quitar', 'tvs/remove', { id: tv.id }))) : [el('li', { className: 'muted', textContent: t('Ningún televisor todavía') })]));

  $('remote-box').hidden = !s.remote;
  fields($('remote'), s.remote);
  $('update-box').hidden = !s.update;
  if (s.update) { fields($('update'), s.update); $('update-auto').checked = !!s.update.auto; }

  $('ffmpeg').textContent = !s.ffmpeg ? '' : s.ffmpeg.found ? t('ffmpeg encontrado: se pueden recomprimir vídeos') :
    s.ffmpeg.refused ? t('ffmpeg descartado por no ser de fiar') : t('ffmpeg no encontrado');
  $('service').textContent = s.service ? t('Funciona como servicio') : '';
  $('autostart-box').hidden = !s.autostart.available;
  $('autostart').checked = s.autostart.on;
}

async function load() {
  const r = await fetch('/local/status');
  if (r.ok) draw(await r.json());
}

async function browse(path) {
  const j = await (await fetch('/local/browse?path=' + encodeURIComponent(path || ''))).json();
  $('browser').hidden = false;
  $('browser').dataset.path = j.path;
  $('browse-here').textContent = j.path || t('Unidades');
  const up = j.parent == null ? [] : [el('li', {}, el('button', {
    type: 'button', textContent: '..', onclick: () => browse(j.parent)
  }))];
  $('browse-list').replaceChildren(...up, ...j.folders.map(f => el('li', {}, el('button', {
    type: 'button', className: 'folder', textContent: f.name, dataset: { path: f.path },
    onclick: () => browse(f.path)
  }))));
}

async function licences() {
  const list = await (await fetch('/local/licenses')).json();
  $('licenses').replaceChildren(...list.map(l => el('li', {},
    el('span', { className: 'main', textContent: l.name + (l.version ? ' ' + l.version : '') + ' · ' + l.licence }),
    ...l.files.map(f => el('button', {
      type: 'button', className: 'license-file', textContent: f, onclick: async () => {
        $('license-text').textContent = await (await fetch('/local/licenses/text?f=' + encodeURIComponent(f))).text();
        $('license-text').hidden = false;
      }
    })))));
}

async function log() {
  const j = await (await fetch('/local/log', { headers: { 'X-Belnotia': '1' } })).json();
  $('log').textContent = j.lines.join('\n');
  $('log').hidden = false;
}

async function start() {
  const langs = (navigator.languages || [navigator.language]).join(',');
  const j = await (await fetch('/local/i18n?langs=' + encodeURIComponent(langs))).json().catch(() => ({}));
  strings = j.strings || {};
  if (j.lang) document.documentElement.lang = j.lang;
  for (const e of document.querySelectorAll('[data-t]')) e.textContent = t(e.dataset.t);
  $('add-path').placeholder = t('Ruta de la carpeta');
  $('email').placeholder = t('Correo electrónico');
  $('code').placeholder = t('Código');

  $('add').onsubmit = async e => {
    e.preventDefault();
    if (await post('folders/add', { path: $('add-path').value })) { $('add-path').value = ''; $('browser').hidden = true; }
  };
  $('browse-open').onclick = () => browse($('add-path').value);
  $('browse-pick').onclick = () => { $('add-path').value = $('browser').dataset.path || ''; $('browser').hidden = true; };
  $('browse-close').onclick = () => { $('browser').hidden = true; };
  $('refresh').onclick = () => post('library/refresh');
  $('data-open').onclick = () => post('data/open');
  $('sign-in').onsubmit = e => { e.preventDefault(); post('remote/start', { email: $('email').value, lang: document.documentElement.lang }); };
  $('verify').onsubmit = e => { e.preventDefault(); post('remote/verify', { email: $('email').value, code: $('code').value }); };
  $('remote-check').onclick = () => post('remote/check');
  $('remote-off').onclick = () => post('remote/off');
  $('update-check').onclick = () => post('update/check');
  $('update-install').onclick = () => post('update/install');
  $('update-auto').onchange = e => post('update/auto', { on: e.target.checked });
  $('autostart').onchange = e => post('settings/autostart', { on: e.target.checked });
  $('licenses-open').onclick = licences;
  $('log-open').onclick = log;

  await load();
  // Pairing requests arrive while the window is open.
  setInterval(load, 3000);
}

start();
