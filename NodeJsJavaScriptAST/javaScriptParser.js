// Transpiles the file named on the command line to ES5 and writes NAME_transpiled.js and its
// source map NAME_transpiled.map beside it. A file Babel can't parse ends node with an error.
const babel = require("@babel/core");
const fs = require("fs");
const path = require("path");

const file = process.argv[2];
const name = file.slice(0, file.length - path.extname(file).length);
const result = babel.transformFileSync(file, {
    babelrc: false,
    configFile: false,
    sourceMaps: true,
    presets: [[require.resolve("@babel/preset-env"), {forceAllTransforms: true, ignoreBrowserslistConfig: true}]]
});
fs.writeFileSync(name + "_transpiled.js", result.code);
fs.writeFileSync(name + "_transpiled.map", JSON.stringify(result.map));
