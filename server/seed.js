// Seeds the few rows the app's screens need before they can run. Idempotent: a row is
// created only when no row with the same key exists. Uses the REST API with the master key.
const fs = require('fs');
const path = require('path');

const base = `http://127.0.0.1:${process.env.PORT || 1337}/1`;
const headers = {
  'X-Parse-Application-Id': '10RG3OLnAzfLeAp9KVEAPP_ID_PART_PLACEHOLDERCCnWJHOY6U',
  'X-Parse-Master-Key': process.env.MASTER_KEY || 'local-master-key',
};

async function call(method, url, body, type = 'application/json') {
  const res = await fetch(base + url, {
    method,
    headers: { ...headers, 'Content-Type': type },
    body: type === 'application/json' && body ? JSON.stringify(body) : body,
  });
  const json = await res.json();
  if (!res.ok) throw new Error(`${method} ${url}: ${res.status} ${JSON.stringify(json)}`);
  return json;
}

async function ensure(cls, key, row) {
  const where = encodeURIComponent(JSON.stringify({ [key]: row[key] }));
  const found = await call('GET', `/classes/${cls}?limit=1&where=${where}`);
  if (found.results.length) return;
  await call('POST', `/classes/${cls}`, row);
  console.log(`seeded ${cls} ${row[key]}`);
}

// The chat/message class name is the hidden-string token type_seed_13 (AppConfig.chatTable).
const strings = fs.readFileSync(path.join(__dirname, '../src/main/res/values/strings.xml'), 'utf8');
const chatTable = strings.match(/name="type_seed_13">([^<]+)</)[1];

const clauses = {
  join_clause1: '이용약관: 서비스를 이용하려면 이 약관에 동의해야 합니다.',
  join_clause2: '개인정보 처리방침: 가입 정보는 서비스 제공에만 사용됩니다.',
  join_clause2_130317: '개인정보 수집 및 이용에 동의합니다.',
};

// _Product requires productIdentifier, icon, order, title and subtitle. No "encode" field.
const products = [
  { productIdentifier: 'heart_100', order: 10, title: '하트 100개', subtitle: '하트 100개', heart_base: 100, heart_bonus: 10, pay_cash: 11 },
  { productIdentifier: 'heart_130', order: 15, title: '하트 130개', subtitle: '하트 130개', heart_base: 130, heart_bonus: 30, pay_cash: 14 },
  { productIdentifier: 'heart_330', order: 16, title: '하트 330개', subtitle: '하트 330개', heart_base: 330, heart_bonus: 100, pay_cash: 33 },
];

async function main() {
  for (const [type, text] of Object.entries(clauses)) {
    // is_load false keeps these rows out of MainActivity's login-message query.
    await ensure(chatTable, 'message_type', {
      message_type: type, message_contents: text, is_validate_msg: true, is_load: false,
    });
  }
  let icon;
  for (const p of products) {
    const where = encodeURIComponent(JSON.stringify({ productIdentifier: p.productIdentifier }));
    if ((await call('GET', `/classes/_Product?limit=1&where=${where}`)).results.length) continue;
    if (!icon) {
      const png = Buffer.from('iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8/5+hHgAHggJ/PchI7wAAAABJRU5ErkJggg==', 'base64');
      icon = { __type: 'File', name: (await call('POST', '/files/icon.png', png, 'image/png')).name };
    }
    await ensure('_Product', 'productIdentifier', { ...p, icon });
  }
}

main().catch((e) => {
  console.error(e.message);
  process.exit(1);
});
