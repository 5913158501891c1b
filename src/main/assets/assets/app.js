// Video КӨР page: every action goes to Java through window.VideoKorAndroid.request.
(function () {
  'use strict';
  var pending = {}, sequence = 0, info = { effects: [], transitions: [] };
  var media = [], effects = [], current = null, jobTimer = null;
  var $ = function (id) { return document.getElementById(id); };

  function call(action, payload) {
    return new Promise(function (resolve, reject) {
      var id = 'r' + (++sequence);
      pending[id] = { resolve: resolve, reject: reject };
      window.VideoKorAndroid.request(id, action, JSON.stringify(payload || {}));
    });
  }
  window.__videoKorReply = function (id, value, error) {
    var waiting = pending[id];
    if (!waiting) return;
    delete pending[id];
    if (error) waiting.reject(new Error(error)); else waiting.resolve(value);
  };
  window.__videoKorEvent = function (event) { if (event && event.type === 'state') refresh(); };

  function status(error) { $('status').textContent = error ? String(error.message || error) : ''; }
  function run(promise) { return promise.catch(status); }
  function el(tag, props, children) {
    var node = document.createElement(tag);
    Object.keys(props || {}).forEach(function (key) {
      if (key.slice(0, 2) === 'on') node.addEventListener(key.slice(2), props[key]); else node[key] = props[key];
    });
    (children || []).forEach(function (child) { node.append(child); });
    return node;
  }
  function button(text, handler, danger) { return el('button', { textContent: text, className: danger ? 'danger' : '', onclick: handler }); }
  function field(label, input) { return el('label', {}, [label + ' ', input]); }
  function number(value, onchange) { return el('input', { type: 'number', step: 'any', value: value, onchange: function () { onchange(parseFloat(this.value)); } }); }
  function check(value, onchange) { return el('input', { type: 'checkbox', checked: !!value, onchange: function () { onchange(this.checked); } }); }
  function choice(options, value, onchange) {
    return el('select', { onchange: function () { onchange(this.value); } }, options.map(function (option) {
      var pair = Array.isArray(option) ? option : [option, option];
      return el('option', { value: pair[0], textContent: pair[1], selected: String(pair[0]) === String(value) });
    }));
  }
  function preview(item) {
    if (item.kind === 'image') return el('img', { src: item.url, alt: item.name });
    return el(item.kind === 'video' ? 'video' : 'audio', { src: item.url, controls: true, preload: 'metadata' });
  }

  function refresh() {
    run(call('getApiInfo').then(function (value) {
      info = value;
      $('api').textContent = 'API ' + value.address + ' · ' + (value.active ? 'active' : 'stopped') + ' · background service ' + (value.backgroundService ? 'on' : 'off');
    }));
    run(call('listMedia').then(function (list) { media = list; renderMedia(); if (current) renderEditor(); }));
    run(call('listProjects').then(renderProjects));
    run(call('listEffects').then(function (list) { effects = list; renderEffects(); if (current) renderEditor(); }));
    run(call('getSettings').then(function (settings) {
      $('language').value = settings.language || '';
      $('outputFolder').textContent = settings.outputFolder || '(not chosen)';
    }));
    run(call('listTokens').then(renderTokens));
  }

  function renderMedia() {
    $('media').replaceChildren.apply($('media'), media.map(function (item) {
      var actions = [button('Add to project', function () { addClip(item); })];
      if (item.kind === 'audio') actions.push(button('Use as music', function () { if (current) { current.musicMediaId = item.id; save(); } else status('Open a project first'); }));
      return el('div', { className: 'item' }, [el('div', { textContent: item.name + ' · ' + item.kind + ' · ' + Number(item.duration).toFixed(1) + ' s' }), preview(item)].concat(actions));
    }));
  }

  function renderProjects(list) {
    $('projects').replaceChildren.apply($('projects'), list.map(function (project) {
      return el('div', { className: 'item' }, [
        el('span', { textContent: project.name + ' (' + project.clips.length + ' clips) ' }),
        button('Open', function () { run(call('getProject', { id: project.id }).then(open)); }),
        button('Delete', function () { run(call('deleteProject', { id: project.id }).then(function () { if (current && current.id === project.id) open(null); })); }, true)
      ]);
    }));
  }

  function open(project) {
    current = project;
    $('editorSection').hidden = !project;
    $('job').textContent = '';
    if (project) renderEditor();
  }

  function save() {
    var project = Object.assign({}, current);
    delete project.id;
    return run(call('updateProject', { id: current.id, project: project }).then(open));
  }

  function set(key) { return function (value) { current[key] = value; save(); }; }

  function addClip(item) {
    if (!current) { status('Open a project first'); return; }
    current.clips.push({ mediaId: item.id });
    save();
  }

  function renderEditor() {
    var p = current;
    var effectOptions = info.effects.concat(effects.map(function (effect) { return [effect.id, effect.name]; }));
    var music = [['', '(none)']].concat(media.filter(function (item) { return item.kind === 'audio'; }).map(function (item) { return [item.id, item.name]; }));
    $('editor').replaceChildren(
      field('Name', el('input', { value: p.name || '', onchange: function () { set('name')(this.value); } })),
      field('Aspect', el('input', { value: p.aspect || '16:9', size: 6, onchange: function () { set('aspect')(this.value); } })),
      field('Resolution', choice(['720', '1080', '2160'], p.resolution || '1080', set('resolution'))),
      field('Format', choice([['mp4', 'MP4'], ['vor', 'VӨR']], p.exportFormat || 'mp4', set('exportFormat'))),
      field('Effect', choice(effectOptions, p.effect || 'none', set('effect'))),
      field('Intensity', number(p.effectIntensity == null ? 0.8 : p.effectIntensity, set('effectIntensity'))),
      field('Transition', choice(info.transitions, p.transition || 'cut', set('transition'))),
      field('Music', choice(music, p.musicMediaId || '', set('musicMediaId'))),
      field('Music volume', number(p.musicVolume == null ? 0.7 : p.musicVolume, set('musicVolume'))),
      field('Music bass', number(p.musicBassBoost || 0, set('musicBassBoost'))),
      field('Music speed', number(p.musicSpeed || 1, set('musicSpeed'))),
      field('Music muted', check(p.musicMuted, set('musicMuted'))));
    $('clips').replaceChildren.apply($('clips'), p.clips.map(function (clip, index) {
      function change(key) { return function (value) { clip[key] = value; save(); }; }
      var timing = clip.kind === 'image'
        ? [field('Duration', number(clip.duration, change('duration')))]
        : [field('Trim start', number(clip.trimStart, change('trimStart'))), field('Trim end', number(clip.trimEnd, change('trimEnd')))];
      return el('div', { className: 'item' }, [el('div', { textContent: (index + 1) + '. ' + clip.name + ' · ' + clip.kind })].concat(timing, [
        field('Volume', number(clip.volume == null ? 1 : clip.volume, change('volume'))),
        field('Muted', check(clip.muted, change('muted'))),
        field('Bass', number(clip.bassBoost || 0, change('bassBoost'))),
        field('Brightness', number(clip.brightness || 0, change('brightness'))),
        field('Saturation', number(clip.saturation == null ? 1 : clip.saturation, change('saturation'))),
        button('Remove', function () { p.clips.splice(index, 1); save(); }, true)]));
    }));
  }

  function exportProject() {
    var request = { projectId: current.id, format: current.exportFormat || 'mp4', resolution: String(current.resolution || '1080'), aspect: current.aspect || '16:9' };
    run(call('exportProject', request).then(watch));
  }

  function watch(job) {
    clearTimeout(jobTimer);
    var line = 'Export ' + job.status + ' · ' + job.progress + '%' + (job.error ? ' · ' + job.error : '');
    if (job.status === 'completed') {
      $('job').replaceChildren(line + ' · ' + job.path + ' ', button('Open', function () { run(call('openOutput', { path: job.path })); }));
      return;
    }
    $('job').textContent = line;
    if (job.status !== 'failed') jobTimer = setTimeout(function () { run(call('getJob', { id: job.id }).then(watch)); }, 500);
  }

  function renderEffects() {
    $('effects').replaceChildren.apply($('effects'), effects.map(function (effect) {
      return el('div', { className: 'item', textContent: effect.name + ' · ' + effect.shape + ' · ' + effect.colors.join(' ') + ' · ' + effect.count });
    }));
  }

  function createEffect() {
    run(call('createEffect', {
      name: $('effectName').value, shape: $('effectShape').value,
      colors: $('effectColors').value.split(',').map(function (color) { return color.trim(); }).filter(Boolean),
      count: Number($('effectCount').value), speed: Number($('effectSpeed').value), size: Number($('effectSize').value),
      drift: Number($('effectDrift').value), twinkle: $('effectTwinkle').checked, glow: $('effectGlow').checked, seed: Number($('effectSeed').value)
    }).then(function () { status(''); }));
  }

  function renderTokens(list) {
    $('tokens').replaceChildren.apply($('tokens'), list.map(function (token) {
      return el('div', { className: 'item' }, [
        el('span', { textContent: token.scope + ' token · expires ' + (token.expiresAt ? new Date(token.expiresAt).toLocaleString() : 'never') + ' ' }),
        button('Revoke', function () { run(call('revokeToken', { id: token.id }).then(refresh)); }, true)]);
    }));
  }

  function createToken() {
    var expiry = $('tokenExpiry').value;
    run(call('createToken', { scope: $('tokenScope').value, deviceConsent: $('deviceConsent').checked, expiresInDays: expiry === 'never' ? null : 7 }).then(function (token) {
      if (!token) return;
      $('newToken').textContent = 'Copy this token now, it is shown once: ' + token.token;
      refresh();
    }));
  }

  $('import').onclick = function () { run(call('pickMedia', { multiple: true }).then(refresh)); };
  $('newProject').onclick = function () { run(call('createProject', { name: $('projectName').value || 'Untitled', clips: [] }).then(open)); };
  $('export').onclick = exportProject;
  $('createEffect').onclick = createEffect;
  $('language').onchange = function () { run(call('updateSettings', { language: this.value })); };
  $('chooseFolder').onclick = function () { run(call('chooseFolder').then(refresh)); };
  $('createToken').onclick = createToken;
  refresh();
})();
